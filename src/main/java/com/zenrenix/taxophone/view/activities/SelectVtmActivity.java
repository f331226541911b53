package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import java.util.ArrayList;
import java.util.List;

import city.CityRepository;

/**
 * The choice of taxi service: the services that serve the city in question (all of them when
 * none does). The chosen one becomes current with a city it serves, the choice is stored, and the
 * app starts over from the start-up screen to load it.
 */
public class SelectVtmActivity extends BaseActivity {
    private static final String EXTRA_MODE = "select_vtm_mode";

    /** Which city the services are listed for. */
    private enum Mode {
        /** The start-up (or the city list in it): the selected city, else any. */
        START,
        /** The city the location was found in, made current by the start-up. */
        DETECTED_CITY,
        /** A city the user changed to. */
        CITY_CHANGE
    }

    private final List<VtmInfo> vtms = new ArrayList<>();

    public static void start(Context context) {
        launch(context, Mode.START);
    }

    public static void startForDetectedCity(Context context) {
        launch(context, Mode.DETECTED_CITY);
    }

    public static void launchForCityChange(Context context) {
        launch(context, Mode.CITY_CHANGE);
    }

    private static void launch(Context context, Mode mode) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        intent.putExtra(EXTRA_MODE, mode.name());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);
        ((TextView) findViewById(R.id.select_vtm_title)).setText(R.string.select_vtm_title);

        CityInfo city = cityInQuestion(readMode());
        vtms.addAll(CityRepository.getInstance().getVtmsByCity(city));
        if (vtms.isEmpty()) {
            vtms.addAll(CityRepository.getInstance().getVtmList());
        }
        ListView list = findViewById(R.id.select_vtm_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, vtms));
        list.setOnItemClickListener((parent, view, position, id) -> onVtmChosen(vtms.get(position), city));
    }

    private Mode readMode() {
        String mode = getIntent() != null ? getIntent().getStringExtra(EXTRA_MODE) : null;
        return mode != null ? Mode.valueOf(mode) : Mode.START;
    }

    private static CityInfo cityInQuestion(Mode mode) {
        CityRepository repository = CityRepository.getInstance();
        if (mode == Mode.DETECTED_CITY) {
            return repository.getCurrentCity();
        }
        return repository.getSelectedCity() != null ? repository.getSelectedCity() : repository.getCurrentCity();
    }

    /**
     * The service becomes current; the city stays when the service serves it, else the service's
     * first city is taken. Both are stored and the start-up runs again.
     */
    private void onVtmChosen(VtmInfo vtm, CityInfo city) {
        CityRepository repository = CityRepository.getInstance();
        repository.selectVtm(vtm);
        CityInfo chosenCity = city != null && repository.containsCity(city) ? city : null;
        if (chosenCity == null) {
            List<CityInfo> cities = repository.getCities(true);
            chosenCity = cities.isEmpty() ? null : cities.get(0);
        }
        if (chosenCity != null) {
            repository.setSelectedCity(chosenCity);
            repository.setCurrentCity(chosenCity);
            repository.setLastCity(chosenCity);
            // Only the city in question (chosen in the list or detected) counts as confirmed; a
            // first city taken in its place leaves the start-up free to offer the city list.
            repository.setCityConfirmed(chosenCity == city);
        }
        repository.saveSelection();
        InitialActivity.launch(this);
        finish();
    }
}
