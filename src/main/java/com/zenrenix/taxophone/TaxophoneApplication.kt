package com.zenrenix.taxophone

import android.app.Application
import android.content.Context
import di.AppComponent
import locale.LocaleManager

/**
 * The app's Application: the one instance that every caller reaches for context and services,
 * and the holder of the app component that fills the presenters' collaborators.
 */
class TaxophoneApplication : Application() {

    private lateinit var component: AppComponent

    override fun onCreate() {
        super.onCreate()
        application = this
        component = AppComponent(this)
        // The language chosen in the app is used again from the start.
        LocaleManager.getInstance().setLanguage(LocaleManager.getInstance().languageCode)
    }

    fun getAppComponent(): AppComponent = component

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
