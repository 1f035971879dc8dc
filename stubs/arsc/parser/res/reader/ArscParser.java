/*
 * Stand-in for the resources.arsc reader that AppStringListActivity and AppColorListActivity use
 * as a fallback (no served package has this name). It reads the binary resource table itself:
 * every package, its type and key string pools and each type chunk's entries (dense, 16-bit,
 * sparse and compact forms), and lists each resource as a ResourceEntry.
 */
package arsc.parser.res.reader;

import arsc.parser.ArscParseException;
import arsc.parser.res.entry.ResourceEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArscParser {
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_TABLE_TYPE = 0x0002;
    private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;
    private static final int RES_TABLE_TYPE_TYPE = 0x0201;

    private final Packages packages;

    private ArscParser(Packages packages) {
        this.packages = packages;
    }

    /**
     * Reads a whole resources.arsc. With uniqueIds each resource id is listed once, not once per
     * configuration; with allPackages every package of the table is read, not only the first.
     */
    public static ArscParser parse(InputStream in, boolean uniqueIds, boolean allPackages)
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
        ByteBuffer data = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        List<ResourceEntry> entries = new ArrayList<>();
        try {
            if (data.getShort(0) != RES_TABLE_TYPE) {
                throw new ArscParseException("not a resource table", null);
            }
            Set<Integer> seen = new HashSet<>();
            int end = Math.min(data.getInt(4), data.limit());
            for (int chunk = data.getShort(2) & 0xffff; chunk < end; chunk += data.getInt(chunk + 4)) {
                if (data.getShort(chunk) == RES_TABLE_PACKAGE_TYPE) {
                    readPackage(data, chunk, uniqueIds ? seen : null, entries);
                    if (!allPackages) {
                        break;
                    }
                }
            }
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            throw new ArscParseException("truncated resources.arsc", e);
        }
        return new ArscParser(new Packages(entries));
    }

    private static void readPackage(ByteBuffer data, int start, Set<Integer> seen, List<ResourceEntry> entries) {
        int packageId = data.getInt(start + 8);
        // header: id, name[128] (UTF-16), typeStrings, lastPublicType, keyStrings, lastPublicKey
        List<String> typeNames = readStringPool(data, start + data.getInt(start + 12 + 256));
        List<String> keyNames = readStringPool(data, start + data.getInt(start + 12 + 256 + 8));
        int end = start + data.getInt(start + 4);
        for (int chunk = start + (data.getShort(start + 2) & 0xffff); chunk < end; chunk += data.getInt(chunk + 4)) {
            if (data.getShort(chunk) != RES_TABLE_TYPE_TYPE) {
                continue;
            }
            int typeId = data.get(chunk + 8) & 0xff;
            int flags = data.get(chunk + 9) & 0xff;
            int entryCount = data.getInt(chunk + 12);
            int entriesStart = chunk + data.getInt(chunk + 16);
            int offsets = chunk + (data.getShort(chunk + 2) & 0xffff);
            String typeName = typeNames.get(typeId - 1);
            for (int i = 0; i < entryCount; i++) {
                int index;
                int offset;
                if ((flags & 0x01) != 0) { // sparse: (index, offset / 4) pairs
                    index = data.getShort(offsets + i * 4) & 0xffff;
                    offset = (data.getShort(offsets + i * 4 + 2) & 0xffff) * 4;
                } else if ((flags & 0x02) != 0) { // 16-bit offsets / 4, 0xffff = no entry
                    index = i;
                    int value = data.getShort(offsets + i * 2) & 0xffff;
                    offset = value == 0xffff ? -1 : value * 4;
                } else { // 32-bit offsets, 0xffffffff = no entry
                    index = i;
                    offset = data.getInt(offsets + i * 4);
                }
                if (offset < 0) {
                    continue;
                }
                int entry = entriesStart + offset;
                // a compact entry (flag 0x08) keeps its key index in its first 16 bits
                boolean compact = (data.getShort(entry + 2) & 0x08) != 0;
                int key = compact ? data.getShort(entry) & 0xffff : data.getInt(entry + 4);
                int id = packageId << 24 | typeId << 16 | index;
                if (seen == null || seen.add(id)) {
                    entries.add(new ResourceEntry(id, typeName, keyNames.get(key)));
                }
            }
        }
    }

    private static List<String> readStringPool(ByteBuffer data, int start) {
        if (data.getShort(start) != RES_STRING_POOL_TYPE) {
            throw new IndexOutOfBoundsException("no string pool at " + start);
        }
        int count = data.getInt(start + 8);
        boolean utf8 = (data.getInt(start + 16) & (1 << 8)) != 0;
        int stringsStart = start + data.getInt(start + 20);
        int offsets = start + (data.getShort(start + 2) & 0xffff);
        List<String> strings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int pos = stringsStart + data.getInt(offsets + i * 4);
            if (utf8) {
                pos += (data.get(pos) & 0x80) != 0 ? 2 : 1; // length in characters
                int length = data.get(pos) & 0xff;
                if ((length & 0x80) != 0) {
                    length = (length & 0x7f) << 8 | data.get(pos + 1) & 0xff;
                    pos++;
                }
                strings.add(decode(data, pos + 1, length, "UTF-8"));
            } else {
                int length = data.getShort(pos) & 0xffff;
                if ((length & 0x8000) != 0) {
                    length = (length & 0x7fff) << 16 | data.getShort(pos + 2) & 0xffff;
                    pos += 2;
                }
                strings.add(decode(data, pos + 2, length * 2, "UTF-16LE"));
            }
        }
        return strings;
    }

    private static String decode(ByteBuffer data, int pos, int length, String charset) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = data.get(pos + i);
        }
        return new String(bytes, Charset.forName(charset));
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
