/*
 * Tests that InvoiceSender.createInvoice posts an entity client's invoice to the server AppDriver
 * starts, and that a request with a zero amount fails with a set message before any row reaches
 * the server. Each test checks the server's invoices table by counting its rows before and after
 * the call. The @After stops the server whether the test passed or failed.
 */
package invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import harness.AppDriver;
import stubserver.TaxiServerStub;

/** An entity client's invoice: sent to the server, which keeps it; an empty request is refused before. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceSenderTest {
    @After
    public void stopServer() {
        // Runs after each test, pass or fail, and ends the server that the test started with
        // AppDriver.startServer.
        TaxiServerStub.stop();
    }

    @Test
    public void sendsAnInvoiceThatTheServerKeeps() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        Map<String, JsonObject> invoices = server.table("invoices");
        // The table may already hold rows, so the test checks growth by one rather than an
        // absolute size; for example, 0 rows before must become 1 after.
        int before = invoices.size();

        assertTrue(InvoiceSender.createInvoice(new CreateInvoiceParam(7, 1500.0)));

        assertEquals(before + 1, invoices.size());
        boolean found = false;
        for (JsonObject invoice : invoices.values()) {
            // The |= keeps found true once any row matches, and each row must carry client 7 and
            // exactly 1500.0.
            found |= invoice.get("client_id").getAsInt() == 7 && invoice.get("amount").getAsDouble() == 1500.0;
        }
        assertTrue(found);
    }

    @Test
    public void refusesAnEmptyRequestWithoutCallingTheServer() throws Exception {
        TaxiServerStub server = AppDriver.startServer();
        // Counted before the refused call, so the last check proves that no row was added.
        int before = server.<JsonObject>table("invoices").size();
        try {
            InvoiceSender.createInvoice(new CreateInvoiceParam(7, 0));
            fail("an invoice of nothing was sent");
        } catch (Exception expected) {
            // fail throws an AssertionError, which is an Error and not an Exception, so this catch
            // never swallows a request that went through.
            assertEquals("Request param can't be empty", expected.getMessage());
        }
        assertEquals(before, server.<JsonObject>table("invoices").size());
    }
}
