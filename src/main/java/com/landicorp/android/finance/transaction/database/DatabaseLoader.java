/*
 * Opens the database named on the XML root and walks its table and view elements once. Each table
 * is loaded against the database and passed to the upgrade handler when load returns true, then
 * registered with the manager. The table marked default becomes the manager's default. Views are
 * only collected during the walk and are created after every table has been handled, so their SQL
 * can select from any of those tables.
 */
package com.landicorp.android.finance.transaction.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the database from its XML:
 * <pre>
 * &lt;Database name="finance.db"&gt;
 *   &lt;table name="trans" primaryKey="id" class="pkg.Trans" default="true"&gt;
 *     &lt;field name="id"/&gt; &lt;field name="pan" escape="true"/&gt;
 *   &lt;/table&gt;
 *   &lt;view name="v"&gt;select ... from trans&lt;/view&gt;
 * &lt;/Database&gt;
 * </pre>
 * Tables are created, or upgraded through the handler when their fields changed; views are made
 * anew on each load.
 */
public class DatabaseLoader {
	private final DatabaseUpgradeHandler handler;

	public DatabaseLoader(DatabaseUpgradeHandler handler) {
		this.handler = handler;
	}

	public DatabaseManager load(Context context, String xmlFile, String src, FileOpenHelper helper) {
		DatabaseParser parser = new DatabaseParser(helper.openRelativeInputFile(xmlFile, src));
		String name = parser.getRootAttribute("name");
		// Without a name attribute the file is finance.db; MODE_PRIVATE keeps the database file
		// private to this application.
		SQLiteDatabase db = context.openOrCreateDatabase(name == null ? "finance.db" : name, Context.MODE_PRIVATE, null);
		DatabaseManager manager = new DatabaseManager(db);
		// One upgrade context is shared by every table's upgrade in this load.
		DatabaseUpgradeHandler.UpgradeContext upgradeContext = new DatabaseUpgradeHandler.UpgradeContext(db);
		List<DatabaseView> views = new ArrayList<DatabaseView>();
		while (!parser.isEnd()) {
			Object config = parser.nextConfig();
			if (config instanceof DatabaseView) {
				views.add((DatabaseView) config);
			} else if (config instanceof DatabaseTable) {
				DatabaseTable table = (DatabaseTable) config;
				// A table goes through the upgrade handler only when load returns true.
				if (table.load(db))
					table.upgrade(handler, upgradeContext);
				// A later table marked default replaces an earlier one; when none is marked, the
				// first table added stays the default.
				manager.addTable(table, parser.isDefault(table));
			}
		}
		for (DatabaseView view : views) {
			// exists() sees tables only, so a view is dropped before it is made again.
			db.execSQL("drop view if exists " + view.getName());
			view.init(db);
			// Views are registered with isDefault false, so a view becomes the default only if no
			// table was registered before it.
			manager.addTable(view, false);
		}
		return manager;
	}

	private static class DatabaseParser extends BaseParser {
		/**
		 * Filled while tables are parsed and read back through isDefault after each table is
		 * returned.
		 */
		private final Set<DatabaseTable> defaults = new HashSet<DatabaseTable>();

		DatabaseParser(InputStream is) {
			super(is, "Database");
		}

		boolean isDefault(DatabaseTable table) {
			return defaults.contains(table);
		}

		@Override
		public String getRootAttribute(String name) {
			return super.getRootAttribute(name);
		}

		@Override
		protected Object makeConfig(Element node) throws ParserException {
			String name = getAttribute(node, "name");
			if (node.getTagName().equals("view")) {
				DatabaseView view = new DatabaseView();
				view.setName(name);
				view.setCreateViewSql(node.getTextContent().trim());
				return view;
			}
			// Any other element yields null, which load skips because it is neither a view nor a
			// table.
			if (!node.getTagName().equals("table"))
				return null;
			if (name == null)
				throw new ParserException("table标签需指定name属性!");
			DatabaseTable table = new DatabaseTable();
			table.setName(name);
			table.setPrimaryKey(getAttribute(node, "primaryKey"));
			table.setObjectRecordClass(getAttribute(node, "class"));
			DatabaseTable.FieldConfig fields = table.createFieldConfig();
			// getElementsByTagName finds field elements at any depth under the table, not only
			// direct children.
			NodeList list = node.getElementsByTagName("field");
			for (int i = 0; i < list.getLength(); i++) {
				Element field = (Element) list.item(i);
				fields.addField(field.getAttribute("name"));
				// Every field is also passed to addEscapeField with its escape attribute, which
				// may be absent.
				fields.addEscapeField(field.getAttribute("name"), getAttribute(field, "escape"));
			}
			if ("true".equals(getAttribute(node, "default")))
				defaults.add(table);
			return table;
		}
	}
}
