package app.credential2;

/**
 * Exceptions and error code definitions for all SDK methods.
 */
public class VipException extends Exception{

    /**
     * Builds the exception from a caller message. A null message leaves mErrormsg at its empty
     * default, so getMessage then returns an empty string rather than null.
     */
    public VipException(int code, String message){
        super(message);
        errorCode = code;

        // The field initializer has already set mErrormsg to an empty string, so only a non-null
        // message replaces it.
        if (message != null) {
            mErrormsg = message;
        }
    }

    /**
     * No message is passed to the superclass, so getMessage falls back to the constant's
     * description. A null code throws NullPointerException at getCode.
     */
    public VipException(ErrorCode code){
        errorCode = code.getCode();
        mErrormsg = code.description;

    }

    /**
     * super(cause) sets the detail message to cause.toString() when cause is not null. That text
     * is never empty, so getMessage returns it, and the description appears only when cause is
     * null.
     */
    public VipException(ErrorCode code, Exception cause){
        super(cause);

        errorCode = code.getCode();
        mErrormsg = code.description;

    }

    /**
     * Fallback text used when the superclass message is null or empty. Its initializer runs after
     * super(...) and before each constructor body, so the constructor assignments take effect. The
     * field is public and not final, so outside code can change what getMessage reports.
     */
    public String mErrormsg = "";

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }


    @Override
    public String getLocalizedMessage() {
        // An empty string counts the same as null here, so both fall back to mErrormsg.
        String ret = super.getLocalizedMessage();
        if(ret == null || ret.isEmpty())
            ret = mErrormsg;

        return ret;
    }

    @Override
    public String getMessage() {
        // Null and empty both fall back to mErrormsg. For example, new
        // VipException(ErrorCode.E_NET_IO) has a null superclass message, so this returns "Network
        // Error".
        String ret = super.getMessage();
        if(ret == null || ret.isEmpty())
            ret = mErrormsg;

        return ret;
    }

    /**
     * API calls can return the following exceptions
     */
    public enum ErrorCode
    {

        /** Could not encode credential when adding */
        E_GENERAL_CREDENTIAL_ENCODE (1001, ""),
        /** Invalid OTP length configuration */
        E_GENERAL_INVALID_OTPLENGTH (1003, ""),
        /** Credential Id not found */
        E_GENERAL_CREDENTIALID_NOT_FOUND (1002, ""),
        /** Incorrect parameter. Null parameter not allowed */
        E_GENERAL_PARAMETER_INVALID (1004, ""),
        /** Incorrect parameter. vault parameter cannot be null */
        E_GENERAL_PARAMETER_NULL_TOVAULT (1005, ""),
        /** Invalid Signing suite or HashAlgo */
        E_GENERAL_SIGNING_SUITE_INVALID (1006, ""),
        /** Invalid Signing challenge */
        E_GENERAL_SIGNING_CHALLENGE_INVALID (1007, ""),
        /** Vault is full, the requested add credential operation has not been performed */
        E_GENERAL_VAULT_LIMITEXCEEDED (1008, ""),
        /** AuthAlgorithm for push authentication is not currently supported */
        E_GENERAL_AUTH_SUITE_INVALID (1009, ""),
        /** Operation Failed. Out of Memory */
        E_OUT_OF_MEMORY (1010, ""),
        /** Add / RestoreCredential performed. Re-provisioning is required */
        E_GENERAL_REPROVISION (1011, ""),
        /** Invalid field while parsing JSON */
        E_GENERAL_JSON_PARSE_INVALID_FIELD (1012, ""),
        /** Vault migration failed */
        E_GENERAL_VAULT_MIGRATION_FAILED(1013, ""),
        /** Vault is empty */
        E_GENERAL_VAULT_EMPTY(1014, ""),
        /** No permission to read phone state */
        E_NO_READ_PHONE_STATE_PERMISSION(1015, ""),
        /** Operation is not supported on this platform */
        E_GENERAL_UNSUPPORTED_OPERATION(1016, ""),
        /** Bad arguments passed down for decryption */
        E_CYPTO_DECRYPT_PDU_BAD_ARG (4001, ""),
        /** unavailable ciphers */
        E_CRYPTO_DECRYPT_PDU_BAD_CIPHER (4010, ""),
        /** Bad cipher */
        E_CRYPTO_BAD_CIPHER (4002, ""),
        /** Misc general crypto error */
        E_CRYPTO_DECRYPT_PDU_GENERAL (4003, ""),
        /** Misc general crypto error, could not seed a secure random number generator */
        E_CRYPTO_NEW_CREDENTIAL_GENERAL (4004, ""),
        /** Misc general crypto error, could not seed a secure random number generator */
        E_CRYPTO_NEW_PUSHCREDENTIAL_GENERAL (6001, ""),
        /** Could not set token to vault */
        E_SETTOKEN_FAILURE (6002, ""),
        /** Could not get token from vault */
        E_GETTOKEN_FAILURE (6016, ""),
        /** Could not encode JSON to PDU */
        E_PUSH_REQUEST_JSON_FAILURE (6003, ""),
        /** Internal error */
        E_PUSH_INTERNAL_ERROR (6004, ""),
        /** Could not sign request */
        E_PUSH_SIGNATURE_FAILURE (6005, ""),
        /** Could not generate POP sequence */
        E_PUSH_POPCREATION_FAILURE (6006,""),
        /** Need to enable push before calling the API */
        E_PUSH_NOT_ENABLED (6007,""),
        /** The push credential is already enabled */
        E_PUSH_ALREADY_ENABLED (6008,""),
        /** The push credential is already disabled */
        E_PUSH_ALREADY_DISABLED(6009,""),
        /** Retrieval of queued messages failed */
        E_PUSH_MSGRETRIEVAL_FAILURE (6010,""),
        /** The push message you are trying to send a response, is expired */
        E_PUSH_MSGEXPIRED (6011, ""),
        /** Server did not respond to the client within the requested time limit */
        E_PUSH_SERVERRESPONSE_TIMEOUT (6012, ""),
        /** Maximum pin tries reached */
        E_PIN_FAILED_REACHED_MAX (6013, ""),
        /** Pin authentication failed */
        E_PIN_FAILED (6014,""),
        /** The push message has expired */
        E_PUSH_MSG_EXPIRY_TIMEOUT(6015, ""),
        /** Could not create a secure random object */
        E_CRYPTO_SECURE_RANDOM(4005, ""),
        /** Bad cipher */
        E_CRYPTO_ENCRYPT_SECRET_BAD_CIPHER(4006, ""),
        /** Misc general crypto error */
        E_CRYPTO_ENCRYPT_SECRET_GENERAL(4007, ""),
        /** Bad cipher */
        E_CRYPTO_DECRYPT_SECRET_CIPHER_FAILURE(4008, ""),
        /** Misc general crypto error */
        E_CRYPTO_DECRYPT_SECRET_CONTEXT_NULL(4009, ""),
        /** Vault File IO error */
        E_FILE_IO (3001, ""),
        /** Vault File error */
        E_FILE_GENERAL (3002, ""),
        /** Vault directory could not be created */
        E_FILE_IO_DIRCREATE (3003, ""),
        /** Vault file could not be created */
        E_FILE_IO_CREATE (3004, ""),
        /** Vault file could not be read */
        E_FILE_IO_FILENOTFOUND (3005, ""),
        /** Could not synchronize time with the time server */
        E_NET_XML_WRONG_SERVER_TIME(5001, ""),
        /** Internal XML error */
        E_NET_XML_GENERAL(5002, ""),
        /** Http receive response error. Complete payload may not have been received. */
        E_NET_RECEIVE_RESPONSE_ERROR(5003, ""),
        /** Could not connect to service. Bad HTTP result */
        E_NET_BAD_HTTP_RESULT(5004, ""),
        /** Internal Network General error */
        E_NET_GENERAL(5005, ""),
        /** End of file reached. Credential services are not accessible. */
        E_NET_EOF(5006, ""),
        /** IO error. Credential services are not accessible. */
        E_NET_IO(5007, ""),
        /** Could not connect to service. The result code redirected to another URL */
        E_NET_GOT_REDIRECT(5008, ""),
        /** Failed to validate certificate chain with Trust Store Root CA. */
        E_FAILED_TO_VERIFY_ROOTCERT(5012, ""),
        /** Failed to load NDK for V2 encryption algorithms */
        E_FAILED_TO_LOAD_NDK(5014, ""),
        /** No permission to access internet */
        E_NO_INTERNET_PERMISSION(5015, ""),
        /** Failed to perform fingerprint extraction for message digest */
        E_GENERAL_FINGERPRINT_EXTRACT(5013, ""),
        /** No response data from server. Server may be unreachable at this time. */
        E_NET_NO_RSP_DATA(5009, ""),
        /** Device is not configured */
        E_DEVICE_NOT_CONFIGURED(6017, ""),
        /** No permission to read network state */
        E_NO_READ_NETWORK_STATE_PERMISSION(1017, ""),
        /** No permission for receive boot complete intents */
        E_NO_RECEIVE_BOOT_COMPLETED_PERMISSION(1018, ""),
        /** Device Hygiene is not configured for this provision. */
        E_MALWARE_NOT_ENABLED(7001, ""),
        /** Device hygiene interval is too small. */
        E_INTERVAL_IS_TOO_SMALL(7002, ""),
        /** Unexpected error occurred during device Hygiene. */
        E_MALWARE_FAILED_GENERAL(7003, ""),
        /** Http connect failure. Check connectivity */
        E_NET_CONNECT_FAILED(5010, ""),
        /** Invalid network parameter */
        E_NET_INVALID_PARAMETER(5011,""),
        /** Device certificate is already enabled */
        E_DEVICE_CERTIFICATE_ALREADY_ENABLED(8001, ""),
        /** Key pair generation failed */
        E_DEVICE_CERTIFICATE_KEY_PAIR_GENERATION_FAILED(8003, ""),
        /** Signature generation failed */
        E_DEVICE_CERTIFICATE_SIGNING_GENERATION_FAILED(8004, ""),
        /** Certificate generation failed */
        E_DEVICE_CERTIFICATE_CERTIFICATE_GENERATION_FAILED(8005, ""),
        /** Private key creation failed */
        E_DEVICE_CERTIFICATE_PRIVATE_KEY_CREATION_FAILED(8006, ""),
        /** CSR creation failed */
        E_DEVICE_CERTIFICATE_CSR_CREATION_FAILED(8007, ""),
        /** Auth data null or empty */
        E_DEVICE_CERTIFICATE_AUTH_DATA_FAILED(8008,""),
        /** Device certificate is not provisioned or has expired. */
        E_DEVICE_CERTIFICATE_NOT_PROVISIONED_OR_EXPIRED(8002, ""),
        /** A device hygiene scan is already in progress. */
        E_SCAN_IN_PROGRESS(7004, ""),
        /** Device Hygiene processing is already enabled */
        E_MALWARE_SCAN_ALREADY_ENABLED(7005, ""),
        /** Device Hygiene internal error */
        E_DEVICE_HYGIENE_GENERAL_FAILED(7007, ""),
        /** Device Hygiene Scan not supported */
        E_MALWARE_SCAN_NOT_SUPPORTED(7006, ""),
        /** JSON error */
        E_GENERAL_JSON_EXCEPTION(1019, ""),
        /**encrypted push message decryption failed*/
        E_PUSH_E2E_MESSAGE_DECRYPTION_FAILED(6019, ""),
        /** Public key verification failed */
        E_PUBLIC_KEY_VERIFICATION_FAILED(6020, ""),
        /**Unsupported algorithm while performing signature verification */
        E_PUSH_UNSUPPORTED_ALGORITHM(6021, ""),
        /** Push payload signature generation failed */
        E_PUSH_PAYLOAD_SIGNATURE_GENERATION(6018,""),
        /** Required input domain name is empty or NULL */
        E_FIDO_AUTH_DOMAIN_NAME_NULL_OR_EMPTY(9001,"Domain name is null or empty"),
        /** Required input user ID is empty or NULL */
        E_FIDO_AUTH_USER_ID_NULL_OR_EMPTY(9002,"User ID is null or empty"),
        /** Device name is empty or NULL */
        E_FIDO_AUTH_DEVICE_NAME_NULL_OR_EMPTY(9003,"Device name is null or empty"),
        /** Activation code is empty or NULL */
        E_FIDO_AUTH_ACT_CODE_NULL_OR_EMPTY(9004,"Activation code is null or empty"),
        /** preRegisterId is empty or NULL */
        E_FIDO_PRE_REGISTER_ID_NULL_OR_EMPTY(9005,"preRegisterId is null or empty"),
        /** FIDO Pre-Regisration challenge info is empty or NULL */
        E_FIDO_PRE_REGISTER_CHALLENGE_NULL_OR_EMPTY(9006,"regChallengeInfo is null or empty"),
        /** FIDO Credential registration failed. */
        E_FIDO_CRED_REGISTRATION_FAILED(9007,"FIDO Credential registration failed"),
        /** TxnId number is missing */
        E_FIDO_PREAUTH_TXNID_MISSING(9008,"txnId name is null or empty"),
        /** FIDO Credential authentication failed. */
        E_FIDO_CRED_AUTHENTICATION_FAILED(9009,"FIDO Credential authentication failed"),
        /** FIDO authentication activity cancelled*/
        E_FIDO_AUTHENTICATION_CANCELED(9011,"Activity Canceled by User"),
        /** FIDO registration activity cancelled*/
        E_FIDO_REGISTRATION_CANCELED(9010,"Activity Canceled by User"),
        /** Domain miss match in app facets */
        E_FIDO_DOMAIN_MISMATCH(9012,"Domain Miss Match"),
        /** Invalid Custom RP Domain */
        E_FIDO_CUSTOM_RP_DOMAIN(9013,"Custom RP Domain is invalid"),
        /** Invalid Domain Name */
        E_FIDO_INVALID_DOMAIN_NAME(9014,"Invalid Domain");


        /** Default description */
        private String description = "Internal Error";
        /**
         * The constants are not declared in numeric order, so compare getCode values, not
         * ordinal().
         */
        private int code;

        /**
         * A null or empty desc derives a category description from the code's thousand range. A
         * non-empty desc is used exactly as given.
         */
        ErrorCode(int code, String desc){
            this.code = code;

            if (desc == null || "".equals(desc)) {
                // The thresholds are tested from highest to lowest, and each test relies on the
                // ones above having failed. Reordering them would put higher codes into a lower
                // band. A code of 9000 or more with empty text would also read "Device Certificate
                // Error".
                if (code>=8000) {
                    description = "Device Certificate Error";
                }else if (code>=7000) {
                    description = "Device Hygiene Error";
                }else if (code>=6000) {
                    description = "Push Error";
                }else if (code>=5000) {
                    description = "Network Error";
                }else if (code>=4000) {
                    description = "Crypto Error";
                }else if (code>=3000) {
                    description = "I/O Error";
                }else {
                    // Codes below 3000 keep the default description. For example,
                    // E_GENERAL_CREDENTIAL_ENCODE (1001) reads "Internal Error".
                    return;
                }
            }else{
                // A non-empty desc wins over the range, so FIDO codes such as 9007 carry their own
                // text.
                description = desc;
            }
        }


        /**
         * Returns the numeric code, for example 6007 for E_PUSH_NOT_ENABLED.
         */
        public int getCode() {
            return code;
        }
    }
}
