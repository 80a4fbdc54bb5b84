package unnamed;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * One table of the legacy history.db: its required columns, its paged query, how a row becomes a
 * map and which text of the row counts toward the page's size budget.
 */
public final class HistoryTable {
    public final String name;
    public final List columns;
    public final String query;
    public final Function1 rowMapper;
    public final Function1 valueReader;

    public HistoryTable(String name, List columns, String query, Function1 rowMapper, Function1 valueReader) {
        this.name = name;
        this.columns = columns;
        this.query = query;
        this.rowMapper = rowMapper;
        this.valueReader = valueReader;
    }
}
