/*
 * Checks the static helpers of SqlFilters: an empty id list gives null instead of an empty clause,
 * and ids join with commas into an "in" clause. Text ids are quoted, and a single quote inside an
 * id is doubled. A dotted id keeps only its last segment. Id lists are split into blocks of at
 * most 500.
 */
package de.garverex.android.map.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.sql.SqlFilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SqlFiltersTest {

    @Test
    public void emptyIdsGiveNull() {
        assertNull(SqlFilters.buildInClause("_id", Collections.<String>emptyList()));
        assertNull(SqlFilters.joinIds(new String[0]));
        assertEquals("_id in (1,2)", SqlFilters.buildInClause("_id", Arrays.asList("1", "2")));
        assertEquals("3,4", SqlFilters.joinIds(new String[]{"3", "4"}));
    }

    @Test
    public void quotesAreEscaped() {
        // The trailing true quotes every id: "o'b" becomes 'o''b', so the quote cannot end the SQL
        // literal early.
        assertEquals("_extid in ('a','o''b')", SqlFilters.buildInClause("_extid", Arrays.asList("a", "o'b"), true));
        assertEquals("42", SqlFilters.normalizeId("tbl.sub.42"));
    }

    @Test
    public void partitionsOf500() {
        List<String> ids = new ArrayList<>();
        // 1001 ids give the blocks 0..499 and 500..999, then a last block that holds only "1000".
        for (int i = 0; i < 1001; i++) {
            ids.add(String.valueOf(i));
        }
        List<List<String>> blocks = SqlFilters.splitIntoBlocks(ids);
        assertEquals(3, blocks.size());
        assertEquals(500, blocks.get(1).size());
        assertEquals(Collections.singletonList("1000"), blocks.get(2));
        // Null input gives an empty list, not null.
        assertEquals(0, SqlFilters.splitIntoBlocks(null).size());
    }
}
