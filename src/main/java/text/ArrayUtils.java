/*
 * Static helpers for arrays and lists: joining two arrays of compatible component types,
 * membership and lookup by equals, emptiness checks that treat null as empty, in-place reversal
 * and copying into a new list.
 */
package text;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils {

	/**
	 * The result's component type is the wider of the two: String[] plus Object[] gives Object[],
	 * while String[] plus Integer[] shares no direction and returns null. Lengths 2 and 3 give a
	 * length-5 array with the second array copied from index 2. Non-array arguments throw
	 * IllegalArgumentException.
	 */
	public static Object concat(Object array1, Object array2) {
		if (array1.getClass().isArray() && array2.getClass().isArray()) {
			Class<?> res1 = array1.getClass().getComponentType();
			Class<?> res2 = array2.getClass().getComponentType();
			Class<?> resCls;
			if (res1 != null && res2 != null && res1.isAssignableFrom(res2)) {
				resCls = res1;
			} else if (res1 != null && res2 != null && res2.isAssignableFrom(res1)) {
				resCls = res2;
			} else {
				return null;
			}

			int len1 = Array.getLength(array1);
			int len2 = Array.getLength(array2);
			Object result = Array.newInstance(resCls, len1 + len2);
			System.arraycopy(array1, 0, result, 0, len1);
			System.arraycopy(array2, 0, result, len1, len2);
			return result;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static boolean contains(Object[] array, Object object) {
		if (!isEmptyArray(array)) {
			// Matching uses each element's equals; a null or empty array gives false.
			for (Object obj : array) {
				if (obj.equals(object)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param list список, может ли быть == null
	 * @param object искомый объект, может ли быть == null
	 * @return возвращает первое вхождение {@code object} с соответствии с {@code equals} в {@code list}
	 *      или {@code null}, если не нашел таких элементов или {@code list == null}
	 */
	public static Object findEqual(List list, Object object) {
		if (list != null && !list.isEmpty()) {
			for (Object obj : list) {
				if (obj.equals(object)) {
					return obj;
				}
			}
		}
		return null;
	}

	public static boolean isEmptyList(List list) {
		return list == null || list.size() == 0;
	}

	public static boolean isEmptyArray(Object[] array) {
		return array == null || array.length == 0;
	}

	public static void reverse(Object[] array) {
		if (array != null && array.length > 1) {
			int length = array.length - 1;
			// Swaps from both ends toward the middle: length 5 swaps 0 with 4 and 1 with 3,
			// leaving index 2 in place.
			for (int i = 0, j = length; i < j; i++, j--) {
				Object item = array[i];
				array[i] = array[j];
				array[j] = item;
			}
		}
	}

	public static List toList(Object[] array) {
		// Always returns a new, modifiable list, which is empty for a null or empty array.
		List list = new ArrayList();
		if (array != null && array.length > 0) {
			int count = array.length;
			list.addAll(Arrays.asList(array).subList(0, count));
		}
		return list;
	}

}
