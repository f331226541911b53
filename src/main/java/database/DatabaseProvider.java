package database;

import com.zenrenix.taxophone.provider.database_provider.models.AppDatabase;
import com.zenrenix.taxophone.provider.news_provider.internal.NewsItemRepository;

/**
 * Gives the app's database (the news and the address history), the one instance the app opens.
 */
public final class DatabaseProvider {

    private static final DatabaseProvider INSTANCE = new DatabaseProvider();

    private DatabaseProvider() {
    }

    public static DatabaseProvider getInstance() {
        return INSTANCE;
    }

    public AppDatabase getDatabase() {
        return NewsItemRepository.database();
    }
}
