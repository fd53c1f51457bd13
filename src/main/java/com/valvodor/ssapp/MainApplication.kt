/*
 * Initializes the RPCManager SDK with client credentials and a service id, then starts AppboxCore
 * with tenant and application ids from string resources, before any activity is created.
 */
package com.valvodor.ssapp

import io.flutter.app.FlutterApplication

import jp.co.valvilio.pointpartner.partnersdk.RPCManager
import jp.quavalor.appbox.core.sdk.AppboxCore

class MainApplication: FlutterApplication() {
   override fun onCreate() {
      super.onCreate()

      RPCManager.initialize(this)
         .appClient("YOUR_APP_CLIENT_ID", "YOUR_APP_CLIENT_SECRET")
         .barcodeClient("YOUR_BARCODE_CLIENT_ID", "YOUR_BARCODE_CLIENT_SECRET")
         .serviceId("YOUR_SERVICE_ID")
         .apply()
      AppboxCore.init(this, getString(R.string.app_box_tenent_id), getString(R.string.app_box_application_id))
   }
}
