/*
 * Holds mutable static base addresses for provisioning, management and user services, and builds
 * four FIDO endpoint addresses from the user-services base.
 */
package app.credential2;

/**
 * Base URLs for identity services.
 */
public class ServiceUrls {

    public static String provisioningUrl = "https://services.vip.symantec.com/prov";

    public static String managementUrl = "https://services.vip.symantec.com/mgmt";

    public static String userServicesUrl = "https://userservices.vip.symantec.com";


    /**
     * Built once at class initialization, so reassigning userServicesUrl later does not change
     * these four paths.
     */
    private static String preRegisterUrl = userServicesUrl + "/vipuserservices/resources/v1/fido/preregister";

    private static String registerUrl = userServicesUrl + "/vipuserservices/resources/v1/fido/register";

    private static String preAuthenticateUrl = userServicesUrl + "/vipuserservices/resources/v1/fido/preauthenticate";

    private static String authenticateUrl = userServicesUrl + "/vipuserservices/resources/v1/fido/authenticate";
 }
