/*
 * Declares storage operations for HistoryAddress records: lookup by id, hash or text, several
 * insert variants, deletion and clearing.
 */
package app.history;

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.Date;
import java.util.List;

public interface HistoryAddressDao {

  /**
   * Returns a raw List, so callers cast elements themselves.
   */
  List getAll();

  List findByText(String query);

  void insert(HistoryAddress... images);

  HistoryAddress getByHash(String hash);

  HistoryAddress getById(long id);

  List getHistory();

  void clear();

  void insertAll(List<HistoryAddress> addresses);

  void insertNew(HistoryAddress address);

  /**
   * Takes each field as a separate argument rather than a HistoryAddress object.
   */
  void addAddress(String title, String subtitle, String entranceNumber,
      double lat, double lon, String obtainedFrom, int count,
      Date lastTripDate, String hash, String name, int isPoi, int id);

  List getRecent();

  void deleteById(long id);

  void delete(HistoryAddress address);

}
