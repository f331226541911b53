package api;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lets the API interfaces declare {@code Response<T>} as their return type: the call runs at once
 * on the calling thread (callers are on worker threads) and its response is returned. A network
 * failure reaches the caller as the IOException the interface method declares; a method that
 * declares none (the order calls, whose callers run them inside Rx) gets it wrapped in the
 * unchecked UndeclaredThrowableException.
 */
final class SyncCallAdapterFactory extends CallAdapter.Factory {

    @Nullable
    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != Response.class) {
            return null;
        }
        final Type bodyType = returnType instanceof ParameterizedType
                ? getParameterUpperBound(0, (ParameterizedType) returnType)
                : Object.class;
        return new CallAdapter<Object, Response<Object>>() {
            @Override
            public Type responseType() {
                return bodyType;
            }

            @Override
            public Response<Object> adapt(Call<Object> call) {
                try {
                    return call.execute();
                } catch (IOException e) {
                    throw SyncCallAdapterFactory.<RuntimeException>rethrow(e);
                }
            }
        };
    }

    /** Passes the checked exception on unchanged (wrapped by the proxy when its method does not declare it). */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        throw (E) e;
    }
}
