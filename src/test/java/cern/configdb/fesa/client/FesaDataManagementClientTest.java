/*
 * Exercises the client for DEV_GSI and checks rows directly in the in-memory H2 database
 * jdbc:h2:mem:dev. It covers the per-environment instance lookup, each insert kind read back with
 * plain JDBC, NORMAL against WIPE for units, rejection of malformed input, and a round trip
 * through a server started from stubs/fesa-server.xml.
 */
package cern.configdb.fesa.client;

import static cern.configdb.fesa.client.FesaDataManagementClient.getInstance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.configdb.fesa.client.FesaDataManagementClient.InsertionMode;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class FesaDataManagementClientTest {

    /**
     * All tests share this client and database in no fixed order, so each uses its own class name,
     * deploy-unit name or server to keep rows from clashing.
     */
    private final FesaDataManagementClient client = getInstance(DbEnvironment.DEV_GSI);

    private static String unit(String server) {
        return "<u><deploy-unit-name>D</deploy-unit-name><server-name>" + server + "</server-name></u>";
    }

    private static String stored(String name) {
        // Concatenates username, architecture and xml, so a row stored with "u", "x" and xml reads
        // as "ux" + xml. A name with no row throws rather than returning null.
        return new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:dev"))
                .queryForObject("SELECT username || architecture || xml FROM fesa_document WHERE name = ?", String.class, name);
    }

    @Test
    public void oneClientPerEnvironment() {
        // Only DEV_GSI is checked for identity; the next three calls just show that construction
        // does not throw.
        assertSame(client, getInstance(DbEnvironment.DEV_GSI));
        getInstance(DbEnvironment.TEST_GSI);
        getInstance(DbEnvironment.TEST12_GSI);
        getInstance(DbEnvironment.PRO_GSI);
        assertThrows(IllegalArgumentException.class, () -> getInstance(null));
    }

    @Test
    public void insertClassDesign() {
        String xml = "<c><class-name>C</class-name></c>";
        client.insertClassDesign(xml, "u", "x");
        assertEquals("ux" + xml, stored("C"));
    }

    @Test
    public void insertDeployment() {
        String xml = "<a><b><deploy-unit-name>B</deploy-unit-name></b></a>";
        // Goes through getDataManagementService, and the name sits two levels deep, showing the
        // lookup searches the whole document.
        client.getDataManagementService().insertDeployment(xml, "u", "x");
        assertEquals("ux" + xml, stored("B"));
    }

    @Test
    public void insertAndExtractUnit() {
        client.insertInstantiationUnit(unit("S1"), "u");
        assertEquals(unit("S1"), client.extractInstantiationUnit("D", "S1"));
        // No unit exists for server S0, so the lookup throws instead of returning null.
        assertThrows(DataAccessException.class, () -> client.extractInstantiationUnit("D", "S0"));
    }

    @Test
    public void normalRefusesASecondUnitAndWipeReplacesIt() {
        client.insertInstantiationUnit(unit("S2"), "u", InsertionMode.NORMAL);
        // A second NORMAL insert of the same deploy unit and server fails in the database layer.
        assertThrows(DataAccessException.class, () -> client.insertInstantiationUnit(unit("S2"), "u", InsertionMode.NORMAL));
        // The appended empty comment makes the XML differ, so the read-back proves the row was
        // replaced rather than kept.
        client.insertInstantiationUnit(unit("S2") + "<!---->", "u", InsertionMode.WIPE);
        assertEquals(unit("S2") + "<!---->", client.extractInstantiationUnit("D", "S2"));
    }

    @Test
    public void badInputIsRefused() {
        // "<c>" is unclosed and fails to parse, while "<d/>" parses but lacks deploy-unit-name;
        // both surface as IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.insertClassDesign("<c>", "u", "x"));
        assertThrows(IllegalArgumentException.class, () -> client.insertDeployment("<d/>", "u", "x"));
        assertThrows(IllegalArgumentException.class, () -> client.insertInstantiationUnit(unit("S3"), "u", (InsertionMode) null));
        // The unknown string mode "X" reaches store and is refused there.
        assertThrows(IllegalArgumentException.class, () -> client.getDataManagementService().insertInstantiationUnit(unit("S3"), "u", "X"));
    }

    @Test
    public void remote() {
        System.setProperty("fesa.server.configuration", "resources/gsi-test-datasource.properties");
        try (var server = new FileSystemXmlApplicationContext("stubs/fesa-server.xml")) {
            System.setProperty("gsi.fesa.client.dbenvironment.remote", "true");
            var remote = getInstance(DbEnvironment.TEST_GSI_REMOTE);
            remote.insertInstantiationUnit(unit("R"), "u");
            assertEquals(unit("R"), remote.extractInstantiationUnit("D", "R"));
        } finally {
            // The flag is a JVM-wide system property, so it is cleared to keep it out of later
            // getInstance calls.
            System.clearProperty("gsi.fesa.client.dbenvironment.remote");
        }
    }

}
