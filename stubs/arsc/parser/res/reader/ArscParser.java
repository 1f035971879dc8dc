/*
 * Stand-in for the resources.arsc reader that AppStringListActivity and AppColorListActivity use
 * as a fallback (no served package has this name). It hands the parsing on to the served
 * net.dongliu:apk-parser and lists each resource of the table as a ResourceEntry.
 */
package arsc.parser.res.reader;

import arsc.parser.ArscParseException;
import arsc.parser.res.entry.ResourceEntry;

import net.dongliu.apk.parser.parser.ResourceTableParser;
import net.dongliu.apk.parser.struct.resource.ResourcePackage;
import net.dongliu.apk.parser.struct.resource.ResourceTable;
import net.dongliu.apk.parser.struct.resource.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArscParser {
    private final Packages packages;

    private ArscParser(Packages packages) {
        this.packages = packages;
    }

    /**
     * Reads a whole resources.arsc. With appOnly only the app's package (id 0x7f) is listed; with
     * uniqueIds each resource id is listed once, not once per configuration.
     */
    public static ArscParser parse(InputStream in, boolean appOnly, boolean uniqueIds)
            throws ArscParseException, IOException {
        if (in == null) {
            throw new ArscParseException("no resources.arsc", null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        ResourceTable table;
        try {
            ResourceTableParser parser = new ResourceTableParser(ByteBuffer.wrap(out.toByteArray()));
            parser.parse();
            table = parser.getResourceTable();
        } catch (RuntimeException e) {
            throw new ArscParseException("bad resources.arsc", e);
        }
        List<ResourceEntry> entries = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int packageId = 1; packageId <= 0xff; packageId++) {
            ResourcePackage pkg = appOnly && packageId != 0x7f ? null : table.getPackage((short) packageId);
            if (pkg == null) {
                continue;
            }
            for (Map.Entry<Short, List<Type>> types : pkg.getTypesMap().entrySet()) {
                for (Type type : types.getValue()) {
                    for (int i = 0; i < type.getOffsets().length; i++) {
                        net.dongliu.apk.parser.struct.resource.ResourceEntry entry = type.getResourceEntry(i);
                        int id = packageId << 24 | (types.getKey() & 0xff) << 16 | i;
                        if (entry != null && (seen.add(id) || !uniqueIds)) {
                            entries.add(new ResourceEntry(id, type.getName(), entry.getKey()));
                        }
                    }
                }
            }
        }
        return new ArscParser(new Packages(entries));
    }

    public Packages getPackages() {
        return packages;
    }

    /**
     * The resources of every package read.
     */
    public static class Packages {
        private final List<ResourceEntry> entries;

        Packages(List<ResourceEntry> entries) {
            this.entries = entries;
        }

        public List<ResourceEntry> getEntries() {
            return entries;
        }
    }
}
