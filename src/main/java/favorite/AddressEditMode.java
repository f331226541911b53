package favorite;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Режим отображения элементов на экране добавления/редактирования адреса.
 *
 *  ■  [ADDRESSES_LIST] — карта + список адресов
 *  ■  [SEARCH_MANUAL] — ручной поиск адреса (текстом)
 *  ■  [SEARCH_ON_MAP] — поиск адреса по карте
 *  ■  [EDIT_ADDRESS] — реактирование адреса
 */
public enum AddressEditMode {

    /** карта + список адресов */
    ADDRESSES_LIST,
    /** ручной поиск адреса (текстом) */
    SEARCH_MANUAL,
    /** поиск адреса по карте */
    SEARCH_ON_MAP,
    /** реактирование адреса */
    EDIT_ADDRESS;

    /**
     * Built from values(), so it keeps the declaration order of the four modes.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
