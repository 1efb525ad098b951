/*
 * Tests the price tool end to end through its Swing window. Before each test, start writes a fixed
 * item file in GBK and opens the window through AppPrice.main. Tests then drive the window by
 * setting fields, clicking buttons found by their label and answering input dialogs. Most
 * component work runs on the event dispatch thread through invokeAndWait. A click that opens a
 * modal dialog is queued with invokeLater instead, so the test thread stays free to find and
 * answer the dialog. A default uncaught-exception handler records errors from any thread, and stop
 * fails the test if one was recorded.
 */
package org.quabevan.eve.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quabevan.basis.Tools;

/**
 * Drives each job through the window that AppPrice.main opens, on a data file of its own in the
 * tests' working directory.
 */
public class AppPriceTest
{
	/**
	 * Hull is built from Plate, and Plate is built from raw items, so Hull has two levels. The
	 * second Pyerite line replaces the first one's values: the tests expect price 987 and stock
	 * 100, six listed names and Pyerite still in second place. The blank and '#' lines are
	 * expected to add no item.
	 */
	private static final String	ITEMS		= "# test items\n"
			+ "{\"name\":\"Tritanium\",\"price\":\"5\",\"stock\":\"10\"}\n"
			+ "{\"name\":\"Pyerite\",\"price\":\"1\",\"stock\":\"1\"}\n"
			+ "{\"name\":\"Mexallon\",\"price\":\"1234.5\",\"stock\":\"0\"}\n"
			+ "\n"
			+ "{\"name\":\"Plate\",\"composition\":{\"Tritanium\":3,\"Pyerite\":1}}\n"
			+ "{\"name\":\"Hull\",\"composition\":{\"Plate\":2,\"Mexallon\":1}}\n"
			+ "{\"name\":\"\u4e09\u949b\",\"price\":\"2\",\"stock\":\"1\"}\n"
			+ "{\"name\":\"Pyerite\",\"price\":\"987\",\"stock\":\"100\"}\n";

	/**
	 * Set as the data file's modification time; the window title is expected to end with this time
	 * formatted by Tools.getDateTimeString.
	 */
	private static final long	FILE_TIME	= 981173106000L;

	private AppPrice			app;

	/**
	 * Set by the default uncaught-exception handler and checked in stop, so an exception on the
	 * event thread fails the test.
	 */
	private Throwable			failure;

	/**
	 * Polls up to 100 times, 50 ms apart, for a showing JDialog with this title. When text is
	 * non-null, it is typed into the dialog's first text field and the first button is clicked;
	 * when text is null, the second button is clicked instead.
	 */
	private void answer(String title, String text) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing()
						&& title.equals(((JDialog) window).getTitle()))
				{
					edt(() -> {
						List<JButton> buttons = find(window, JButton.class);
						List<JTextField> fields = find(window, JTextField.class);
						if (text != null && !fields.isEmpty())
						{
							fields.get(0).setText(text);
						}
						buttons.get(text == null ? 1 : 0).doClick();
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Among the buttons labelled text, index picks by depth-first component order; for example,
	 * "Delete" 1 is the second Delete button.
	 */
	private JButton button(String text, int index)
	{
		List<JButton> buttons = new ArrayList<JButton>();
		for (JButton button : find(this.app, JButton.class))
		{
			if (text.equals(button.getText()))
			{
				buttons.add(button);
			}
		}
		return buttons.get(index);
	}

	private List<String> column(JTable table, int column)
	{
		List<String> values = new ArrayList<String>();
		for (int row = 0; row < table.getRowCount(); row++)
		{
			values.add((String) table.getValueAt(row, column));
		}
		return values;
	}

	/**
	 * Edits through the cell editor, not the model, so a column marked not editable fails the
	 * assertTrue.
	 */
	private void edit(JTable table, int row, int column, String text) throws Exception
	{
		edt(() -> {
			assertTrue(table.editCellAt(row, column));
			((JTextField) table.getEditorComponent()).setText(text);
			table.getCellEditor().stopCellEditing();
		});
	}

	private void edt(Runnable runnable) throws Exception
	{
		SwingUtilities.invokeAndWait(runnable);
	}

	/**
	 * Searches the whole component tree depth-first, so parents come before their children.
	 */
	private <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
			{
				found.add(type.cast(component));
			}
			if (component instanceof Container)
			{
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	private List<String> listed()
	{
		return column(this.app.getItemListTable().getTable(), 0);
	}

	private void open() throws Exception
	{
		// Runs main on the event thread and waits for it, so the window exists before the frame
		// scan. Disposed windows from earlier opens are not showing, so they are skipped.
		edt(() -> AppPrice.main(new String[0]));
		for (Frame frame : Frame.getFrames())
		{
			if (frame instanceof AppPrice && frame.isShowing())
			{
				this.app = (AppPrice) frame;
			}
		}
	}

	/**
	 * A null map and quantity 1 give the unit price without collecting raw amounts.
	 */
	private BigDecimal price(String name)
	{
		return this.app.getItems().get(name).getPrice(this.app.getItems(), null, 1);
	}

	/**
	 * The click is queued so the price and amount dialogs can be answered from this thread. The
	 * empty edt call at the end waits until the event thread has handled the answers.
	 */
	private void purchase(String price, String amount) throws Exception
	{
		SwingUtilities.invokeLater(() -> button("Purchase", 0).doClick());
		answer("Purchase Price", price);
		answer("Purchase Amount", amount);
		edt(() -> {});
	}

	private List<String> row(JTable table, int row)
	{
		List<String> values = new ArrayList<String>();
		for (int column = 0; column < table.getColumnCount(); column++)
		{
			values.add((String) table.getValueAt(row, column));
		}
		return values;
	}

	private JTable rawTable()
	{
		return this.app.getItemRawMaterialsTable().getTable();
	}

	private void saveRaw(String name, String price, String stock) throws Exception
	{
		edt(() -> {
			this.app.getItemNameTextField().setText(name);
			this.app.getItemPriceTextField().setText(price);
			this.app.getItemStockTextField().setText(stock);
			button("Save", 0).doClick();
		});
	}

	/**
	 * Selects the named row and sends a double click, which loads the item into the detail fields.
	 * A name that is not listed gives row -1, and setRowSelectionInterval rejects it.
	 */
	private void show(String name) throws Exception
	{
		edt(() -> {
			JTable table = this.app.getItemListTable().getTable();
			int row = listed().indexOf(name);
			table.setRowSelectionInterval(row, row);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
	}

	@Before
	public void start() throws Exception
	{
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> this.failure = e);
		ItemsImporter.DATA_FILE.getParentFile().mkdirs();
		// The old backup is removed so the export test sees only the backup made by its own
		// export.
		ItemsImporter.DATA_BACKUP_FILE.delete();
		// GBK is needed here because the file holds the non-ASCII item name.
		Files.write(ItemsImporter.DATA_FILE.toPath(), ITEMS.getBytes(Charset.forName("GBK")));
		ItemsImporter.DATA_FILE.setLastModified(FILE_TIME);
		open();
	}

	@After
	public void stop() throws Exception
	{
		edt(() -> this.app.dispose());
		// Uses the recorded exception's text as the failure message.
		assertNull(String.valueOf(this.failure), this.failure);
	}

	@Test
	public void startListsTheItemsUnderTheFileTimeAndBeginsEmptyWithoutAFile() throws Exception
	{
		assertEquals("Price - EVE - pricetool.example - " + Tools.getDateTimeString(FILE_TIME),
				this.app.getTitle());
		assertEquals(Arrays.asList("Tritanium", "Pyerite", "Mexallon", "Plate", "Hull", "\u4e09\u949b"),
				listed());
		// Closes this window and reopens with no data file, so the tool starts with an empty list.
		// The @After stop later disposes the second window.
		stop();
		ItemsImporter.DATA_FILE.delete();
		open();
		saveRaw("Isogen", "65.5", "7");
		assertEquals(Arrays.asList("Isogen"), listed());
	}

	@Test
	public void searchListsNamesContainingTheText() throws Exception
	{
		edt(() -> this.app.getItemSearchTextField().setText("ri"));
		assertEquals(Arrays.asList("Tritanium", "Pyerite"), listed());
		edt(() -> this.app.getItemSearchTextField().setText("pl"));
		// Matching is case-sensitive: "pl" does not match Plate.
		assertEquals(Arrays.asList(), listed());
		edt(() -> this.app.getItemSearchTextField().setText(""));
		assertEquals(6, listed().size());
	}

	@Test
	public void showPricesAComposedItemThroughItsLevels() throws Exception
	{
		show("Hull");
		assertEquals("Hull", this.app.getItemNameTextField().getText());
		// Plate costs 3×5 + 1×987 = 1002. Hull costs 2×1002 + 1234.5 = 3238.50.
		assertEquals("3,238.50", this.app.getItemPriceTextField().getText());
		assertEquals("", this.app.getItemStockTextField().getText());
		JTable composition = this.app.getItemCompositionTable().getTable();
		assertEquals(Arrays.asList("Plate", "2"), row(composition, 0));
		assertEquals(Arrays.asList("Mexallon", "1"), row(composition, 1));
		// The columns are name, amount needed, shortfall, unit price, total and share of the item
		// price. For Tritanium, 2×3 = 6 are needed and the stock is 10, so the shortfall is 0; the
		// total is 30.00, and 30 / 3238.5 rounds to 0.93%. Mexallon has stock 0, so its shortfall
		// is 1.
		assertEquals(Arrays.asList("Tritanium", "6", "0", "5.00", "30.00", "0.93"), row(rawTable(), 0));
		assertEquals(Arrays.asList("Pyerite", "2", "0", "987.00", "1,974.00", "60.95"), row(rawTable(), 1));
		assertEquals(Arrays.asList("Mexallon", "1", "1", "1,234.50", "1,234.50", "38.12"), row(rawTable(), 2));
	}

	@Test
	public void preProduceScalesTheRawMaterials() throws Exception
	{
		show("Hull");
		edt(() -> {
			this.app.getItemPreProduceTextField().setText("3");
			this.app.getItemPreProduceTextField().postActionEvent();
		});
		assertEquals("3,238.50", this.app.getItemPriceTextField().getText());
		// With 3 to produce, 18 Tritanium are needed; the stock is 10, so the shortfall is 8. The
		// unit price shown does not change.
		assertEquals(Arrays.asList("Tritanium", "18", "8", "5.00", "90.00", "0.93"), row(rawTable(), 0));
	}

	@Test
	public void newClearsTheDetails() throws Exception
	{
		show("Hull");
		edt(() -> button("New", 0).doClick());
		assertEquals("", this.app.getItemNameTextField().getText());
		assertEquals("", this.app.getItemPriceTextField().getText());
		assertEquals(0, this.app.getItemCompositionTable().getTable().getRowCount());
		assertEquals(0, rawTable().getRowCount());
	}

	@Test
	public void saveAddsARawItemAndNeedsAName() throws Exception
	{
		saveRaw("Isogen", "65.5", "7");
		assertTrue(listed().contains("Isogen"));
		assertEquals(0, new BigDecimal("65.5").compareTo(price("Isogen")));
		edt(() -> {
			// A blank name is refused: the count stays at the six file items plus Isogen.
			this.app.getItemNameTextField().setText(" ");
			button("Save", 0).doClick();
		});
		assertEquals(7, this.app.getItems().size());
	}

	@Test
	public void addCompositionToAShownItemAndToANewOne() throws Exception
	{
		show("Plate");
		edt(() -> {
			this.app.getItemCompositionNameTextField().setText("Mexallon");
			this.app.getItemCompositionAmountTextField().setText("2");
			button("Add", 0).doClick();
		});
		// Plate becomes 1002 + 2×1234.5 = 3471.00.
		assertEquals("3,471.00", this.app.getItemPriceTextField().getText());
		edt(() -> {
			button("New", 0).doClick();
			this.app.getItemNameTextField().setText("Frame");
			this.app.getItemCompositionNameTextField().setText("Tritanium");
			this.app.getItemCompositionAmountTextField().setText("4");
			button("Add", 0).doClick();
			button("Save", 0).doClick();
		});
		// Four Tritanium at 5 each give 20.
		assertEquals(0, new BigDecimal("20").compareTo(price("Frame")));
	}

	@Test
	public void deleteCompositionSavesTheItemWithoutTheRow() throws Exception
	{
		show("Plate");
		// Removing Tritanium leaves Pyerite at 987. Removing Pyerite as well leaves no parts and
		// no price, so the price is 0.
		for (String price : new String[] { "987.00", "0.00" })
		{
			edt(() -> {
				this.app.getItemCompositionTable().getTable().setRowSelectionInterval(0, 0);
				button("Delete", 0).doClick();
			});
			assertEquals(price, this.app.getItemPriceTextField().getText());
		}
		assertTrue(this.app.getItems().get("Plate").getComposition().isEmpty());
		show("Hull");
		// Plate now has no parts, so it shows as a raw row: 2 needed, no stock, price 0.
		assertEquals(Arrays.asList("Plate", "2", "2", "0.00", "0.00", "0.00"), row(rawTable(), 0));
	}

	@Test
	public void editingACompositionAmountReprices() throws Exception
	{
		show("Plate");
		assertFalse(this.app.getItemCompositionTable().getTable().isCellEditable(0, 0));
		edit(this.app.getItemCompositionTable().getTable(), 0, 1, "4");
		// Four Tritanium plus one Pyerite: 4×5 + 987 = 1007.
		assertEquals("1,007.00", this.app.getItemPriceTextField().getText());
	}

	@Test
	public void editingARawPriceRepricesTheRawItem() throws Exception
	{
		show("Hull");
		// The total column is read-only; the unit price column can be edited.
		assertFalse(rawTable().isCellEditable(0, 4));
		edit(rawTable(), 0, 3, "7");
		assertEquals(0, new BigDecimal("7").compareTo(price("Tritanium")));
		// Hull becomes 2×(3×7 + 987) + 1234.5 = 3250.50.
		assertEquals("3,250.50", this.app.getItemPriceTextField().getText());
	}

	@Test
	public void rawMaterialsSortByNumber() throws Exception
	{
		show("Hull");
		edt(() -> rawTable().getRowSorter().toggleSortOrder(AppPrice.ITEM_RAW_TABLE_PRICE_COL));
		// Sorting follows the numbers, not the text; a text sort would put "1,234.50" first.
		assertEquals(Arrays.asList("5.00", "987.00", "1,234.50"), column(rawTable(), 3));
	}

	@Test
	public void deleteRemovesTheSelectedItems() throws Exception
	{
		edt(() -> {
			this.app.getItemListTable().getTable().setRowSelectionInterval(3, 4);
			// Rows 3 and 4 hold Plate and Hull. The item list's Delete button is the second one in
			// component order.
			button("Delete", 1).doClick();
		});
		assertEquals(Arrays.asList("Tritanium", "Pyerite", "Mexallon", "\u4e09\u949b"), listed());
		assertFalse(this.app.getItems().containsKey("Hull"));
	}

	@Test
	public void purchaseAveragesThePriceAndRefusesNonNumbersOrNoItem() throws Exception
	{
		// No item is shown yet, so this purchase is expected to leave every item unchanged.
		purchase("9", "30");
		show("Tritanium");
		purchase("9", "30");
		// (10×5 + 30×9) / (10 + 30) = 320 / 40 = 8. The stock becomes 10 + 30 = 40.
		assertEquals("8.00", this.app.getItemPriceTextField().getText());
		assertEquals("40", this.app.getItemStockTextField().getText());
		purchase("abc", "30");
		assertEquals(0, new BigDecimal("40").compareTo(this.app.getItems().get("Tritanium").getStock()));
	}

	@Test
	public void produceConsumesTheRawStockDownToZero() throws Exception
	{
		show("Hull");
		SwingUtilities.invokeLater(() -> button("Produce", 0).doClick());
		// Two Hulls use 12 Tritanium against a stock of 10, so the stock stops at 0, and 4 Pyerite
		// from 100 leave 96. The second run is cancelled and uses nothing.
		answer("Process Times", "2");
		SwingUtilities.invokeLater(() -> button("Produce", 0).doClick());
		answer("Process Times", null);
		edt(() -> {});
		assertEquals(0, BigDecimal.ZERO.compareTo(this.app.getItems().get("Tritanium").getStock()));
		assertEquals(0, new BigDecimal("96").compareTo(this.app.getItems().get("Pyerite").getStock()));
	}

	@Test
	public void exportKeepsTheOldFileAndWritesEveryItem() throws Exception
	{
		saveRaw("Zydrine", "10.00000000", "2.5");
		String before = this.app.getItems().values().toString();
		SwingUtilities.invokeLater(() -> button("Export", 0).doClick());
		answer("Finish", "");
		edt(() -> {});
		// Exporting keeps the previous file unchanged as the backup and rewrites the data file, so
		// the title's time changes.
		assertEquals(ITEMS, new String(Files.readAllBytes(ItemsImporter.DATA_BACKUP_FILE.toPath()), "GBK"));
		assertFalse(this.app.getTitle().endsWith(Tools.getDateTimeString(FILE_TIME)));
		edt(() -> button("Import", 0).doClick());
		// Importing the exported file gives back the same items, with Zydrine included.
		assertEquals(before, this.app.getItems().values().toString());
	}

	@Test
	public void importDropsUnsavedChanges() throws Exception
	{
		saveRaw("Temp", "1", "1");
		edt(() -> button("Import", 0).doClick());
		assertFalse(this.app.getItems().containsKey("Temp"));
		assertEquals(6, listed().size());
	}
}
