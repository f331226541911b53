package di;

import android.app.Application;

/**
 * Hand-written application component: made once by the Application, it hands out the component
 * that fills the presenters' and adapters' collaborators.
 */
public final class AppComponent {
    private final Application application;
    private PresenterComponent presenterComponent;

    public AppComponent(Application application) {
        this.application = application;
    }

    public synchronized PresenterComponent getPresenterComponent() {
        if (presenterComponent == null) {
            presenterComponent = new PresenterComponent(application);
        }
        return presenterComponent;
    }
}
