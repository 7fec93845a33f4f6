/*
 * Android service that hands a collection widget the factory producing its list rows.
 */
package com.soltarix.simpleplan.widget.task.today

import android.content.Intent
import android.widget.RemoteViewsService

class TodayListViewService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // Passes application context and the binding intent unchanged to the factory.
        return TodayRemoteViewsFactory(applicationContext, intent)
    }
}
