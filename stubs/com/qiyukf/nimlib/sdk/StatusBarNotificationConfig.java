// Stand-in for the Qiyu customer-service SDK (not served by Maven Central): status bar settings, defaults only.
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}
