// Stand-in for the Qiyu customer-service SDK (not served by Maven Central): the signed-in user.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String data;
}
