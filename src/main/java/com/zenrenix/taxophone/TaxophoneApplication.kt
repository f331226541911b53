package com.zenrenix.taxophone

import android.app.Application
import android.content.Context

/** The app's Application: the one instance that every caller reaches for context and services. */
class TaxophoneApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        private lateinit var application: TaxophoneApplication

        @JvmStatic
        fun instance(): TaxophoneApplication = application

        @JvmStatic
        fun getInstance(): TaxophoneApplication = application

        @JvmStatic
        fun getApplication(): TaxophoneApplication = application

        @JvmStatic
        fun getContext(): Context = application
    }
}
