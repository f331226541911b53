package app.history;

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.Date;
import java.util.List;

public interface HistoryAddressDao {

  /**
   * The List is raw, so callers must cast elements themselves.
   */
  List getAll();

  List findByText(String query);

  /**
   * Varargs: calling insert() with no arguments passes an empty array, not null.
   */
  void insert(HistoryAddress... images);

  HistoryAddress getByName(String name);

  HistoryAddress getById(long id);

  List getHistory();

  void clear();

  void insertAll(List addresses);

  void update(HistoryAddress address);

  void addAddress(String name, String city, String street,
      double latitude, double longitude, String house, int entrance,
      Date date, String comment, String phone, int cost, int vehicleId);

  List getRecent();

  void deleteById(long id);

  void delete(HistoryAddress address);

}
