package com.rsa.mobilesdk.sdk.api.model;

import java.util.List;

public class Nonce {

    private String url;
    private String accessKey;
    private String androidId;
    private String packageName;
    private List<String> apkCertificateDigests;
    private String nonce;
    private String tenantId;

    public Nonce(String url, String accessKey, String tenantId, String androidId , String packageName, List<String> apkCertificateDigests) {
        this.url = url;
        this.accessKey = accessKey;
        this.tenantId = tenantId;
        this.androidId = androidId;
        this.packageName = packageName;
        this.apkCertificateDigests = apkCertificateDigests;
    }

    public Nonce(String nonce) {
        this.nonce = nonce;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getAndroidId() {
        return androidId;
    }

    public List<String> getApkCertificateDigests() {
        return apkCertificateDigests;
    }

    public String getNonce() {
        return nonce;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTenantId() { return tenantId; }

    public String getUrl() {
        return url;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setApkCertificateDigests(List<String> apkCertificateDigests) {
        this.apkCertificateDigests = apkCertificateDigests;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTenantId(String tenantId) { this.tenantId = tenantId; }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "Nonce{" +
                "url='" + url + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", androidId='" + androidId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", apkCertificateDigests=" + apkCertificateDigests +
                ", nonce='" + nonce + '\'' +
                '}';
    }
}
