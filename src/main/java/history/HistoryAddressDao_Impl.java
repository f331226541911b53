package history;

public class HistoryAddressDao_Impl {
}
