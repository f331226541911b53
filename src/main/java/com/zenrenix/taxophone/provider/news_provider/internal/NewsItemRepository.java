package com.zenrenix.taxophone.provider.news_provider.internal;

import androidx.room.Room;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.database_provider.models.AppDatabase;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.news2.NewsDao;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import logging.ErrorLogger;

/**
 * The stored news of each city (the News table of the app database, city key in VtmKey) and the
 * live unread count (an Integer) of the city last counted, which {@link #getStore()} publishes.
 */
public class NewsItemRepository {

    private static final String DATABASE_NAME = "taxophone.db";
    private static volatile AppDatabase database;

    private static final BehaviorSubject<Integer> store = BehaviorSubject.createDefault(0);

    /** The app database, opened on first use (migrations from version 1 on). */
    public static AppDatabase database() {
        if (database == null) {
            synchronized (NewsItemRepository.class) {
                if (database == null) {
                    database = Room.databaseBuilder(TaxophoneApplication.getContext(), AppDatabase.class, DATABASE_NAME)
                            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4,
                                    AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return database;
    }

    private NewsDao dao() {
        return database().getNewsDao();
    }

    /** The city's entries still valid now, newest first, unread ones before read ones. */
    public List getItems(String city) {
        Date now = new Date();
        List<NewsItem> result = new ArrayList<>();
        for (NewsItem item : dao().getByVtmKeyOrdered(city, false)) {
            if (item.isValid(now)) {
                result.add(item);
            }
        }
        for (NewsItem item : dao().getByVtmKeyOrdered(city, true)) {
            if (item.isValid(now)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Recounts the city's unread valid entries, stores the count and publishes it. */
    public void updateUnreadCount(String city) {
        Date now = new Date();
        long unread = 0;
        for (NewsItem item : dao().getByVtmKey(city, false)) {
            if (item.isValid(now)) {
                unread++;
            }
        }
        UnreadNewsCounter.setUnreadCount(unread, city);
        store.onNext((int) unread);
    }

    public void insertItem(NewsItem item) {
        dao().insertAll(item);
    }

    /** Removes the entries with that server id. */
    public void removeById(int itemId) {
        dao().deleteById(itemId);
    }

    public void removeByVtmKey(String key) {
        dao().deleteByVtmKey(key);
        updateUnreadCount(key);
    }

    public void clearAll() {
        dao().deleteAll();
        store.onNext(0);
    }

    /** Marks the entry read, off the main thread, and recounts its city's unread entries. */
    public void markReadAsync(NewsItem item) {
        if (item == null || item.getItemId() == null) {
            return;
        }
        run(() -> {
            dao().markAsRead(item.getItemId(), item.getVtmKey());
            updateUnreadCount(item.getVtmKey());
        });
    }

    /** Removes the entry off the main thread. */
    public void deleteAsync(NewsItem item) {
        if (item == null || item.getItemId() == null) {
            return;
        }
        run(() -> {
            dao().deleteById(item.getItemId().intValue());
            updateUnreadCount(item.getVtmKey());
        });
    }

    /** Writes the entry back as unread, off the main thread. */
    public void undoReadAsync(NewsItem item) {
        if (item == null) {
            return;
        }
        run(() -> {
            item.setWasRead(false);
            dao().insertAll(item);
            updateUnreadCount(item.getVtmKey());
        });
    }

    /** Forgets every stored entry, off the main thread. */
    public void clear() {
        run(this::clearAll);
    }

    public BehaviorSubject getStore() {
        return store;
    }

    private static void run(Runnable action) {
        Completable.fromAction(action::run)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> ErrorLogger.getInstance().log(e));
    }
}
