package text;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

/** Numbers typed or received as text, read in a locale whose grouping separator is a point. */
public class NumberUtilsTest {
    private Locale saved;

    @Before
    public void useGermanLocale() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void readsTheJavaFormWithItsDecimalPoint() {
        assertEquals(2.5, NumberUtils.parseDouble("2.5"), 0.0);
        assertEquals(55.75, NumberUtils.parseDouble("55.75"), 0.0);
    }

    @Test
    public void stillReadsTheLocaleForm() {
        assertEquals(2.5, NumberUtils.parseDouble("2,5"), 0.0);
    }
}
