package ui.pin

/**
 * A presenter driving a view of type V, telling its screen through the navigator.
 */
interface Presenter<V> {

    var navigator: PinNavigator?

    fun inject()

    fun attachView(view: V)

    fun loadData()

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun onBackPressed()
}
