// Stand-in of the nv-oui type OuiCsvParser, written from the program's calls.
package com.neovisionaries.oui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the IEEE OUI CSV format: header, then "Registry,Assignment,Organization Name,Organization Address" rows. */
public class OuiCsvParser {

    /** Assignment (upper-case hex, e.g. "0050C2") to organization name. */
    public Map<String, String> parse(URL url) throws IOException {
        Map<String, String> names = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                List<String> cells = split(line);
                if (cells.size() >= 3) {
                    names.put(cells.get(1).trim().toUpperCase(), cells.get(2).trim());
                }
            }
        }
        return names;
    }

    /** Splits one CSV line; a cell in double quotes may hold commas and "" for a quote. */
    private static List<String> split(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
        return cells;
    }
}
