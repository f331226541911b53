package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.taxophone.provider.database_provider.models.AppDatabase;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsItemRepository;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.addresses.SavedAddressRepository;
import database.DatabaseProvider;
import harness.AppDriver;
import harness.SignedIn;
import stubserver.TaxiServerStub;

/**
 * Address history: the places of an order made on the order path the main screen
 * uses are kept in the app's database and read back once it is opened again from its file (the
 * address editor's recent list reads them from there and shows them once the main screen is
 * started again).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAddressHistoryTest {
    @After
    public void stopServer() {
        TaxiServerStub.stop();
    }

    @Test
    public void anOrderedPlaceIsKeptAcrossARestart() throws Exception {
        AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("launched", true).commit();
        SignedIn.as("79001234567");
        AppDriver.gps(55.7576, 37.6134);
        AppDriver driver = new AppDriver();
        assertTrue(driver.launch());
        driver.wait(7000);
        driver.step("order:55.7576,37.6134>55.7504,37.5958");
        driver.wait(2000);

        // The database is opened again from its file, as after a new start.
        AppDatabase open = DatabaseProvider.getInstance().getDatabase();
        open.close();
        Field field = NewsItemRepository.class.getDeclaredField("database");
        field.setAccessible(true);
        field.set(null, null);
        List<String> titles = new ArrayList<>();
        for (Object item : SavedAddressRepository.getHistory()) {
            titles.add(((HistoryAddress) item).getTitle());
        }
        assertTrue(titles.toString(), titles.contains("55.7576,37.6134") && titles.contains("55.7504,37.5958"));

        // The main screen started again shows them in the address editor's list before typing.
        driver.start(MainActivity.class, new Intent(app, MainActivity.class));
        driver.wait(6000);
        driver.step("tap:clickable_area");
        driver.wait(1000);
        List<String> shown = new ArrayList<>();
        collect(driver.view("address_recycler"), shown);
        assertTrue(shown.toString(), shown.contains("55.7504,37.5958"));
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
