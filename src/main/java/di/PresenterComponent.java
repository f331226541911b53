package di;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.inject.Inject;

/**
 * Hand-written component for presenters and adapters: inject fills the object's {@code @Inject}
 * fields, a Context with the application and any other type with the app's shared instance of
 * that service (its static {@code getInstance()}). It names no presenter, so a screen that does
 * not build leaves the others, and the Application that holds this component, building.
 */
public final class PresenterComponent {
    private final Application application;

    PresenterComponent(Application application) {
        this.application = application;
    }

    /**
     * Fills every {@code @Inject} field of the target, its superclasses' included. A field whose
     * type has no shared instance is a programming error and throws.
     */
    public void inject(Object target) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Inject.class) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, provide(field.getType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot inject " + type.getName() + "." + field.getName(), e);
                }
            }
        }
    }

    private Object provide(Class<?> type) {
        if (type.isAssignableFrom(Application.class)) {
            return application;
        }
        try {
            Method getInstance = type.getMethod("getInstance");
            if (!Modifier.isStatic(getInstance.getModifiers()) || !type.isAssignableFrom(getInstance.getReturnType())) {
                throw new IllegalStateException("no shared instance of " + type.getName());
            }
            return getInstance.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no shared instance of " + type.getName(), e);
        }
    }
}
