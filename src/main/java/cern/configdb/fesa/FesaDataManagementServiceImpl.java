/*
 * Keeps each class design, deployment and instantiation unit as one row of fesa_document keyed by
 * kind, name and server, with name and server read from the XML itself. The constructor runs the
 * schema script before any query. Every insert goes through store, which in WIPE mode deletes the
 * matching row first and in NORMAL mode inserts straight away. Extraction reads back the XML of
 * one unit row.
 */
package cern.configdb.fesa;

import java.io.StringReader;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.xml.sax.InputSource;

/**
 * {@link FesaDataManagementService} over the table of resources/schema.sql
 */
public class FesaDataManagementServiceImpl implements FesaDataManagementService {

    private final JdbcTemplate jdbc;

    public FesaDataManagementServiceImpl(DataSource dataSource) {
        // Runs before the template is built so the table exists for the first statement; it runs
        // again for each new instance on the same data source.
        new ResourceDatabasePopulator(new ClassPathResource("resources/schema.sql")).execute(dataSource);
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void insertClassDesign(String xml, String username, String architecture) {
        // Class designs and deployments always replace the row of the same name, with an empty
        // server so the three-part key still matches on delete.
        store("CLASS", name(xml, "class-name"), "", xml, username, architecture, "WIPE");
    }

    @Override
    public void insertDeployment(String xml, String username, String architecture) {
        store("DEPLOYMENT", name(xml, "deploy-unit-name"), "", xml, username, architecture, "WIPE");
    }

    @Override
    public void insertInstantiationUnit(String xml, String username) {
        insertInstantiationUnit(xml, username, "NORMAL");
    }

    @Override
    public void insertInstantiationUnit(String xml, String username, String mode) {
        // Units store no architecture, and server-name is part of the key, so one deploy unit can
        // hold a row per server.
        store("IU", name(xml, "deploy-unit-name"), name(xml, "server-name"), xml, username, null, mode);
    }

    @Override
    public String extractInstantiationUnit(String deployUnitName, String serverName) {
        // Spring's queryForObject throws EmptyResultDataAccessException when no row matches and
        // IncorrectResultSizeDataAccessException when several do, so it never returns an absent
        // unit as null.
        return jdbc.queryForObject("SELECT xml FROM fesa_document WHERE kind = ? AND name = ? AND server = ?",
                String.class, "IU", deployUnitName, serverName);
    }

    private void store(String kind, String name, String server, String xml, String username, String architecture, String mode) {
        if ("WIPE".equals(mode)) {
            jdbc.update("DELETE FROM fesa_document WHERE kind = ? AND name = ? AND server = ?", kind, name, server);
        } else if (!"NORMAL".equals(mode)) {
            throw new IllegalArgumentException("Unknown InsertionMode: " + mode);
        }
        // No columns are named, so the values depend on the table's column order.
        jdbc.update("INSERT INTO fesa_document VALUES (?, ?, ?, ?, ?, ?)", kind, name, server, xml, username, architecture);
    }

    private static String name(String xml, String element) {
        try {
            // Takes the first element with that tag at any depth, so <a><b><deploy-unit-name> B
            // </deploy-unit-name></b></a> gives "B". A missing tag makes item(0) null, and the
            // resulting NullPointerException, like a parse error, becomes the
            // IllegalArgumentException below.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName(element).item(0).getTextContent().trim();
        } catch (Exception e) {
            throw new IllegalArgumentException("XML can't be parsed or lacks <" + element + ">", e);
        }
    }

}
