/*
 * Checks that ServiceRestUtil.getServicePostJson turns a configuration XML file into the JSON body
 * of a service: five properties stay at the top level and the others go into a nested configs
 * object.
 */
package com.huawei.ranger.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceRestUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void topLevelNamesStayAndTheRestGoUnderConfigsRenamed() throws Exception {
        File xml = folder.newFile("hbase.xml");
        Files.write(xml.toPath(), ("<configuration>"
                + "<property><name>name</name><value>hbase-1</value></property>"
                + "<property><name>type</name><value>hbase</value></property>"
                + "<property><name>version</name><value>2</value></property>"
                + "<property><name>isEnabled</name><value>true</value></property>"
                + "<property><name>description</name><value>HBase service</value></property>"
                + "<property><name>ranger.hbase.rpc.protection</name><value>privacy</value></property>"
                + "<property><name>username</name><value>hbase</value></property>"
                + "</configuration>").getBytes(StandardCharsets.UTF_8));

        JSONObject json = ServiceRestUtil.getServicePostJson(xml.getPath());

        assertEquals("hbase-1", json.get("name"));
        assertEquals("hbase", json.get("type"));
        // The value comes back as the Integer 2, not the string "2", so numeric text is typed on
        // the way in; a string here would fail the equals check.
        assertEquals(2, json.get("version"));
        // Likewise isEnabled comes back as a Boolean.
        assertEquals(true, json.get("isEnabled"));
        assertEquals("HBase service", json.get("description"));
        JSONObject configs = json.getJSONObject("configs");
        // Exactly two entries, so none of the five top-level names is repeated under configs.
        assertEquals(2, configs.length());
        // The leading "ranger." is dropped from the key: ranger.hbase.rpc.protection becomes
        // hbase.rpc.protection.
        assertEquals("privacy", configs.get("hbase.rpc.protection"));
        assertEquals("hbase", configs.get("username"));
        // username is moved into configs, not copied, so the top level no longer has it.
        assertFalse(json.has("username"));
    }
}
