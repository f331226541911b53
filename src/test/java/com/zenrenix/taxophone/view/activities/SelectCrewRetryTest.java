package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Completable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the order screen's requests meet a failed answer, whose message is the server's "code descr". */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewRetryTest {

    @Test
    public void aServerCodeOtherThan104IsRetriedAnd104IsNot() {
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).get();
        assertTrue(SelectCrewActivity.invokeShouldRetryOnError(activity, new IOException("105 order is busy")));
        assertFalse(SelectCrewActivity.invokeShouldRetryOnError(activity, new IOException("104 no such order")));
        // A connection error's own text holds no code: it is not retried.
        assertFalse(SelectCrewActivity.invokeShouldRetryOnError(activity, new IOException("timeout")));
    }

    @Test
    public void anErrorThatIsNotRetriedReachesTheRequest() {
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).get();
        IOException error = new IOException("104 no such order");
        Completable.error(error).retryWhen(errors -> SelectCrewActivity.retryWithDelayFor(activity, errors))
                .test().awaitDone(5, TimeUnit.SECONDS).assertError(error);
        // The crews' request retries connection errors only; any other reaches it.
        IllegalStateException malformed = new IllegalStateException("malformed crews");
        Completable.error(malformed).retryWhen(errors -> SelectCrewActivity.lambda$made$151(activity, errors))
                .test().awaitDone(5, TimeUnit.SECONDS).assertError(malformed);
    }
}
