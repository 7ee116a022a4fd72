/*
 * Stand-in code: the link configuration that the fabric (the node daemon, not in this code) keeps for each
 * link. Read from a plain text file with one properties section per link:
 *
 *   [linkName]
 *   driver=qgc_java_driver
 *   connectorPath=/path/to/connector/jars
 *   remoteConnectorClassName=...HiveConnectorFactory
 *   server=127.0.0.1
 *   port=10000
 *   security=...
 *
 * "driver" names the driver that serves the link and "debugFlag" the debug level handed out with a session
 * (default NONE); every other key is a connector property, answered to the driver's ConfigReq.
 */
package com.pribedex.querygrid.stubs.fabric;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FabricConfig {
    static final String DRIVER_KEY = "driver";
    static final String DEBUG_FLAG_KEY = "debugFlag";
    private static final Pattern SECTION = Pattern.compile("^\\s*\\[([^\\]]+)\\]\\s*$");

    private final Map<String, Properties> links = new LinkedHashMap<>();

    static FabricConfig load(Path file) throws IOException {
        FabricConfig config = new FabricConfig();
        String link = null;
        StringBuilder body = new StringBuilder();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (String line : lines) {
            Matcher m = SECTION.matcher(line);
            if (m.matches()) {
                config.add(link, body);
                link = m.group(1).trim();
                body.setLength(0);
            } else if (link != null) {
                body.append(line).append('\n');
            }
        }
        config.add(link, body);
        if (config.links.isEmpty()) {
            throw new IOException("no [link] section in " + file);
        }
        return config;
    }

    private void add(String link, CharSequence body) throws IOException {
        if (link != null) {
            Properties p = new Properties();
            p.load(new StringReader(body.toString()));
            links.put(link, p);
        }
    }

    boolean hasLink(String link) {
        return link != null && links.containsKey(link);
    }

    String driver(String link) {
        return links.get(link).getProperty(DRIVER_KEY);
    }

    String debugFlag(String link) {
        return links.get(link).getProperty(DEBUG_FLAG_KEY, "NONE");
    }

    /**
     * The 8 ids of a link (linkId; linkVerId; commPolicyVerId; initConnVerId; targetConnVerId; initNetworkVerId;
     * targetNetworkVerId; fabricVerId), each a UUID named after the link, so the string has no 'x'.
     */
    String configurationString(String link) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(i == 0 ? "" : ";").append(id(link, i));
        }
        return sb.toString();
    }

    /** The connector configuration id of a link: linkId followed by targetConnVerId (72 characters). */
    String configId(String link) {
        return id(link, 0) + id(link, 4);
    }

    /** The link whose linkId begins the configuration string or the configuration id; null if none. */
    String linkOf(String configStrOrId) {
        if (configStrOrId != null) {
            for (String link : links.keySet()) {
                if (configStrOrId.startsWith(id(link, 0))) {
                    return link;
                }
            }
        }
        return links.size() == 1 ? links.keySet().iterator().next() : null;
    }

    /** The connector properties of a link: the section without the fabric's own keys. */
    Map<String, String> connectorProperties(String link) {
        Map<String, String> map = new TreeMap<>();
        for (String key : links.get(link).stringPropertyNames()) {
            if (!key.equals(DRIVER_KEY) && !key.equals(DEBUG_FLAG_KEY)) {
                map.put(key, links.get(link).getProperty(key));
            }
        }
        return map;
    }

    private static String id(String link, int field) {
        return UUID.nameUUIDFromBytes((link + "/" + field).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
