/*
 * Pairs Kotlin constants with the method-name strings used on one Flutter method channel.
 */
package com.valvodor.ssapp.appbox

enum class MethodChannelName(val methodName: String) {
    SetPushEnabled("setPushEnabled"),
    IsPushEnabled("isPushEnabled"),
    SetLocationEnabled("setLocationEnabled"),
    IsLocationEnabled("isLocationEnabled"),
    GetUserId("getUserId"),
    SetToken("setToken"),
    GetAppboxAllMessages("getAppboxAllMessages"),
    ChangeMessageToRead("changeMessageToRead"),
    LogListAppear("logListAppear"),
    LogListDisappear("logListDisappear"),
    LogDetailAppear("logDetailAppear"),
    LogDetailDisappear("logDetailDisappear"),
    LogOpenUrl("logOpenUrl");

    companion object {
        /**
         * The channel name is kept apart from the per-entry methodName strings.
         */
        const val name = "com.valvodor.ss/methods/appbox"
    }
}
