/*
 * A Swing window for editing a named set of items. Each item has either its own price and stock or
 * a composition of other items in integer amounts, and the window shows what a composed item
 * breaks down into: amount, shortfall against stock, unit price, cost and percent share of the
 * total. The constructor builds the components, lays them out and then loads the item map from the
 * data file in GBK. Double-clicking a name shows that item through showSelectedItem, which sets
 * showingItem and raises the showing flag while it refills the tables. Edits to composition
 * amounts or raw-material prices are written back into the items and the item is redrawn; Save,
 * Delete, Purchase, Produce and Export act on the shared item map.
 */
package org.quabevan.eve.price;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableRowSorter;

import org.quabevan.basis.DataWriter;
import org.quabevan.basis.Tools;
import org.quabevan.basis.Variable;
import org.quabevan.basis.gui.VectorObjects;
import org.quabevan.basis.gui.table.ListTable;
import org.quabevan.basis.gui.table.ListTableModel;

public class AppPrice extends JFrame
{

	private static final long		serialVersionUID				= -6243683874578277127L;

	public static final String		INTEGER_FORMAT					= "#,##0";

	public static final String		DECIMAL_FORMAT					= "#,##0.00";

	/**
	 * Sorts table cells that hold formatted numbers by value instead of by text: "1,200" and "95"
	 * compare as 1200 and 95, so "95" comes first, while string order would put "1,200" first. A
	 * cell that is still not a number after commas are stripped makes Double.valueOf throw
	 * NumberFormatException.
	 */
	public static final Comparator<String> STRING_NUMBER_COMPARATOR = new Comparator<String>()
	{
		@Override
		public int compare(String a, String b)
		{
			return Double.compare(Double.valueOf(filterFormatNumberString(a)), Double
					.valueOf(filterFormatNumberString(b)));
		}
	};

	/**
	 * Column indexes into table rows. They must match the order of the header arrays given to the
	 * ListTable constructors in configItemListPanel and configItemDetailPanel.
	 */
	public static final int			ITEM_LIST_TABLE_NAME_COL		= 0;

	public static final int			ITEM_COMPOSITION_TABLE_NAME_COL	   = 0;

	public static final int			ITEM_COMPOSITION_TABLE_AMOUNT_COL  = 1;

	/**
	 * Raw-material columns follow the headers Raw, Amount, Lack, Price, Cost, %;
	 * configItemDetailPanel leaves only Price editable.
	 */
	public static final int			ITEM_RAW_TABLE_NAME_COL			   = 0;

	public static final int			ITEM_RAW_TABLE_AMOUNT_COL		   = 1;

	public static final int			ITEM_RAW_TABLE_LACK_COL			   = 2;

	public static final int			ITEM_RAW_TABLE_PRICE_COL		   = 3;

	public static final int			ITEM_RAW_TABLE_COST_COL			   = 4;

	public static final int			ITEM_RAW_TABLE_PER_COL			   = 5;

	/**
	 * Undoes the grouping that INTEGER_FORMAT and DECIMAL_FORMAT add, so text shown in a table can
	 * be parsed again: " 1,234.50 " becomes "1234.50". Only commas and outer whitespace are
	 * removed; a null argument throws NullPointerException.
	 */
	public static final String filterFormatNumberString(String number)
	{
		return number.trim().replace(",", "");
	}

	public static void main(String[] args)
	{
		AppPrice app = new AppPrice();
		app.setVisible(true);
	}

	/**
	 * All items by name. LinkedHashMap keeps insertion order, which is the order the list shows
	 * and export writes. importItems swaps in the importer's map, so a reference kept from before
	 * an import points at the old map.
	 */
	private Map<String, Item>		items					= new LinkedHashMap<String, Item>();

	/**
	 * Item in the detail panel. It is null at start and after New, and then composition edits,
	 * Purchase and Produce do nothing.
	 */
	private Item					showingItem;

	/**
	 * True only while showSelectedItem refills the fields and tables; both table listeners check
	 * it so that the refill is not written back into the items.
	 */
	private boolean					showing;

	/**
	 * For {@link #itemListPanel}
	 */
	private JTextField				itemSearchTextField;

	private ListTable<VectorObjects> itemListTable;

	private JScrollPane				itemListTablePanel;

	private JButton					itemListImportButton;

	private JButton					itemListExportButton;

	private JPanel					itemListPanel;

	/**
	 * For {@link #itemDetailPanel}
	 */
	private JTextField				itemNameTextField;

	private JTextField				itemPriceTextField;

	private JTextField				itemStockTextField;

	private JButton					itemAddStockButton;

	private JButton					itemUseStockButton;

	private JTextField				itemPreProduceTextField;

	private ListTable<VectorObjects> itemCompositionTable;

	private JScrollPane				itemCompositionPanel;

	private ListTable<VectorObjects> itemRawMaterialsTable;

	private JScrollPane				itemRawMaterialsPanel;

	private JButton					itemNewButton;

	private JButton					itemSaveButton;

	private JButton					itemDeleteButton;

	private JTextField				itemCompositionNameTextField;

	private JTextField				itemCompositionAmountTextField;

	private JButton					itemCompositionAddButton;

	private JButton					itemCompositionDeleteButton;

	private JPanel					itemDetailPanel;

	/**
	 * config must run before arrange, because arrange adds the components that config creates.
	 * importItems runs last because it fills the list table and sets the title.
	 */
	public AppPrice()
	{
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		config();
		arrange();
		importItems();
	}

	/**
	 * A row is added only when both fields are filled and the amount passes Variable.isInteger;
	 * the amount is kept as text with commas removed, the same form the composition listener and
	 * saveItem parse.
	 */
	private void addComposition()
	{
		String name = getItemCompositionNameTextField().getText().trim();
		String amount = getItemCompositionAmountTextField().getText().trim();
		if (name.length() > 0 && amount.length() > 0 && Variable.isInteger(amount))
		{
			getItemCompositionTable().getData().add(
					new VectorObjects(new Object[] { name, filterFormatNumberString(amount) }));
			getItemCompositionTable().refreshData();
		}
	}

	/**
	 * The list panel gets weightx 0 and the detail panel 1, so all extra width goes to the
	 * details. setBounds after pack replaces the packed size with a fixed 900 by 600 window.
	 */
	private void arrange()
	{
		arrangeItemListPanel();
		arrangeItemDetailPanel();

		setLayout(new GridBagLayout());

		GridBagConstraints gbc = Tools.makePreferredGridBagConstraints();
		gbc.ipadx = 0;
		gbc.weightx = 0;
		add(itemListPanel, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		add(itemDetailPanel, gbc);

		this.pack();
		this.setBounds(120, 80, 900, 600);
	}

	/**
	 * Three blocks are stacked: the name, price and stock row, then the composition and
	 * raw-material tables split 0.3 to 0.7 and taking all extra height, then the controls. Each
	 * block starts from fresh constraints so padding and weights from the block before do not
	 * carry over. configItemDetailPanel must have run first, or itemDetailPanel and the fields are
	 * still null.
	 */
	private void arrangeItemDetailPanel()
	{
		JPanel namePricePanel = new JPanel();
		namePricePanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = Tools.makePreferredGridBagConstraints();
		gbc.weightx = 0;
		gbc.ipady = 5;
		namePricePanel.add(new JLabel("Name"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.ipadx = 60;
		namePricePanel.add(itemNameTextField, gbc);

		gbc.gridx++;
		gbc.weightx = 0;
		gbc.ipadx = 0;
		namePricePanel.add(new JLabel("Price"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.ipadx = 50;
		namePricePanel.add(itemPriceTextField, gbc);

		gbc.gridx++;
		gbc.weightx = 0;
		gbc.ipadx = 0;
		namePricePanel.add(new JLabel("Stock"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.ipadx = 30;
		namePricePanel.add(itemStockTextField, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		gbc.ipadx = 0;
		namePricePanel.add(itemAddStockButton, gbc);
		gbc.gridx++;
		namePricePanel.add(itemUseStockButton, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.ipadx = 0;
		namePricePanel.add(itemPreProduceTextField, gbc);

		JPanel compositionPanel = new JPanel();
		compositionPanel.setLayout(new GridBagLayout());

		gbc = Tools.makePreferredGridBagConstraints();
		gbc.weightx = 0.3;
		compositionPanel.add(itemCompositionPanel, gbc);
		gbc.gridx++;
		gbc.weightx = 0.7;
		compositionPanel.add(itemRawMaterialsPanel, gbc);

		// Labels and the Delete button form the first grid row; the two input fields and Add form
		// the second.
		JPanel addCompositionPanel = new JPanel();
		addCompositionPanel.setLayout(new GridBagLayout());

		gbc = Tools.makePreferredGridBagConstraints();
		addCompositionPanel.add(new JLabel("Composition"), gbc);
		gbc.gridx++;
		addCompositionPanel.add(new JLabel("Amount"), gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		addCompositionPanel.add(itemCompositionDeleteButton, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.ipadx = 0;
		gbc.weightx = 1;
		addCompositionPanel.add(itemCompositionNameTextField, gbc);
		gbc.gridx++;
		addCompositionPanel.add(itemCompositionAmountTextField, gbc);
		gbc.gridx++;
		gbc.ipadx = 0;
		gbc.weightx = 0;
		addCompositionPanel.add(itemCompositionAddButton, gbc);

		JPanel editPanel = new JPanel();
		editPanel.setLayout(new GridBagLayout());

		gbc = Tools.makePreferredGridBagConstraints();
		editPanel.add(itemNewButton, gbc);
		gbc.gridx++;
		editPanel.add(itemSaveButton, gbc);
		gbc.gridx++;
		editPanel.add(itemDeleteButton, gbc);

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new GridBagLayout());

		gbc = Tools.makePreferredGridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		controlPanel.add(addCompositionPanel, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.EAST;
		controlPanel.add(editPanel, gbc);

		itemDetailPanel.setLayout(new GridBagLayout());

		gbc = Tools.makePreferredGridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.ipadx = 300;
		gbc.weighty = 0;
		itemDetailPanel.add(namePricePanel, gbc);

		gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.ipadx = 0;
		itemDetailPanel.add(compositionPanel, gbc);

		gbc.gridy++;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		itemDetailPanel.add(controlPanel, gbc);
	}

	/**
	 * Search field on top, the list table taking all extra height, and the Import and Export
	 * buttons below.
	 */
	private void arrangeItemListPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = Tools.makePreferredGridBagConstraints();
		panel.add(itemListImportButton, gbc);
		gbc.gridx++;
		panel.add(itemListExportButton, gbc);

		itemListPanel = new JPanel();
		itemListPanel.setLayout(new GridBagLayout());

		gbc = Tools.makePreferredGridBagConstraints();
		gbc.weighty = 0;
		gbc.ipady = 5;
		itemListPanel.add(itemSearchTextField, gbc);
		gbc.gridy++;
		gbc.ipady = 0;
		gbc.weighty = 1;
		itemListPanel.add(itemListTablePanel, gbc);
		gbc.gridy++;
		gbc.weighty = 0;
		itemListPanel.add(panel, gbc);
	}

	/**
	 * Only the display is reset; showingItem is kept. The produce-count field is left alone, so
	 * its value carries over from one item to the next.
	 */
	private void clearShowingItem()
	{
		getItemNameTextField().setText("");
		getItemPriceTextField().setText("");
		getItemStockTextField().setText("");

		getItemCompositionTable().getData().clear();
		getItemCompositionTable().refreshData();

		getItemRawMaterialsTable().getData().clear();
		getItemRawMaterialsTable().refreshData();

		getItemCompositionNameTextField().setText("");
		getItemCompositionAmountTextField().setText("0");
	}

	private void config()
	{
		configItemListPanel();
		configItemDetailPanel();
	}

	private void configItemDetailPanel()
	{
		// Line 1
		this.itemNameTextField = new JTextField(10);
		this.itemPriceTextField = new JTextField(12);
		this.itemStockTextField = new JTextField(12);
		this.itemAddStockButton = new JButton("Purchase");
		this.itemUseStockButton = new JButton("Produce");
		// Number of production runs the raw-material table is scaled by. It starts at "1".
		this.itemPreProduceTextField = new JTextField("1");

		// Line 2
		this.itemCompositionTable = new ListTable<VectorObjects>(
				new String[] { "Composition", "Amount" });
		this.itemCompositionPanel = new JScrollPane(getItemCompositionTable().getTable());
		this.itemRawMaterialsTable = new ListTable<VectorObjects>(
				new String[] { "Raw", "Amount", "Lack", "Price", "Cost", "%" });
		this.itemRawMaterialsPanel = new JScrollPane(getItemRawMaterialsTable().getTable());

		// Functioning line1
		this.itemAddStockButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				purchaseStock();
			}
		});
		this.itemUseStockButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				consumeStock();
			}
		});
		// Enter redraws the current item with the new run count. showSelectedItem ignores null, so
		// with no item shown this only selects the text.
		this.itemPreProduceTextField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showSelectedItem(showingItem);
				itemPreProduceTextField.selectAll();
			}
		});

		// Functioning line2
		getItemCompositionTable().getModel().getNotEditableColumns()
				.add(ITEM_COMPOSITION_TABLE_NAME_COL);
		getItemCompositionTable().getModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent e)
			{
				// Changes made during display are ignored. Without this guard, refilling the table
				// would write the rows back into the item and call showSelectedItem again from
				// inside itself. Rows added after New wait for the first Save, which creates the item.
				if (showing || showingItem == null)
				{

				}
				else
				{
					// The composition is rebuilt from every row, so a deleted row is gone too. Amounts
					// are parsed as integers after commas are stripped, so a decimal amount throws
					// NumberFormatException.
					showingItem.getComposition().clear();
					for (VectorObjects row : getItemCompositionTable().getData())
					{
						String name = (String) row.vectorAccess(ITEM_COMPOSITION_TABLE_NAME_COL);
						Integer amount = Integer.valueOf(filterFormatNumberString((String) row
								.vectorAccess(ITEM_COMPOSITION_TABLE_AMOUNT_COL)));
						showingItem.getComposition().put(name, amount);
					}
					showSelectedItem(showingItem);
				}
			}
		});
		// Only Price stays editable in the raw-material table; the listener below takes its edits.
		getItemRawMaterialsTable().getModel().getNotEditableColumns().add(ITEM_RAW_TABLE_NAME_COL);
		getItemRawMaterialsTable().getModel().getNotEditableColumns()
				.add(ITEM_RAW_TABLE_AMOUNT_COL);
		getItemRawMaterialsTable().getModel().getNotEditableColumns().add(ITEM_RAW_TABLE_LACK_COL);
		getItemRawMaterialsTable().getModel().getNotEditableColumns().add(ITEM_RAW_TABLE_COST_COL);
		getItemRawMaterialsTable().getModel().getNotEditableColumns().add(ITEM_RAW_TABLE_PER_COL);
		getItemRawMaterialsTable().getTable().getColumn("Raw").setMinWidth(100);
		getItemRawMaterialsTable().getTable().getColumn("Amount").setMinWidth(80);
		getItemRawMaterialsTable().getTable().getColumn("Lack").setMinWidth(60);
		getItemRawMaterialsTable().getTable().getColumn("Price").setMinWidth(80);
		getItemRawMaterialsTable().getTable().getColumn("Cost").setMinWidth(90);
		getItemRawMaterialsTable().getTable().getColumn("%").setMaxWidth(50);
		// The numeric columns hold formatted strings, so each gets STRING_NUMBER_COMPARATOR; the
		// Raw column keeps the sorter's default order.
		TableRowSorter<ListTableModel<VectorObjects>> sorter = new TableRowSorter<ListTableModel<VectorObjects>>(
				getItemRawMaterialsTable().getModel());
		sorter.setComparator(ITEM_RAW_TABLE_AMOUNT_COL, STRING_NUMBER_COMPARATOR);
		sorter.setComparator(ITEM_RAW_TABLE_LACK_COL, STRING_NUMBER_COMPARATOR);
		sorter.setComparator(ITEM_RAW_TABLE_PRICE_COL, STRING_NUMBER_COMPARATOR);
		sorter.setComparator(ITEM_RAW_TABLE_COST_COL, STRING_NUMBER_COMPARATOR);
		sorter.setComparator(ITEM_RAW_TABLE_PER_COL, STRING_NUMBER_COMPARATOR);
		getItemRawMaterialsTable().getTable().setRowSorter(sorter);
		getItemRawMaterialsTable().getModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent e)
			{
				if (showing)
				{

				}
				else
				{
					// Every row's Price cell is written back to the item of that name, not only
					// the edited one. Name and price come from the same data row, so the view's
					// sort order does not matter. "1,250.00" becomes 1250.00; a cell that is not a
					// number makes BigDecimal throw NumberFormatException. Redrawing then reruns
					// the breakdown so Cost and % reflect the new price.
					for (VectorObjects row : getItemRawMaterialsTable().getData())
					{
						String name = (String) row.vectorAccess(ITEM_RAW_TABLE_NAME_COL);
						BigDecimal price = new BigDecimal(filterFormatNumberString((String) row
								.vectorAccess(ITEM_RAW_TABLE_PRICE_COL)));
						Item item = getItems().get(name);
						item.setPrice(price);
					}
					showSelectedItem(showingItem);
				}
			}
		});

		// Line 3
		this.itemNewButton = new JButton("New");
		this.itemSaveButton = new JButton("Save");
		this.itemDeleteButton = new JButton("Delete");
		this.itemCompositionNameTextField = new JTextField(10);
		this.itemCompositionAmountTextField = new JTextField(12);
		this.itemCompositionAmountTextField.setText("0");
		this.itemCompositionAddButton = new JButton("Add");
		this.itemCompositionDeleteButton = new JButton("Delete");

		// Functioning line3
		this.itemNewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				newItem();
			}
		});
		this.itemSaveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveItem();
			}
		});
		this.itemDeleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteItem();
			}
		});
		this.itemCompositionAddButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addComposition();
			}
		});
		this.itemCompositionDeleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteComposition();
			}
		});

		// Created here but filled in arrangeItemDetailPanel, which calls setLayout on it and so
		// needs it to exist.
		itemDetailPanel = new JPanel();
	}

	private void configItemListPanel()
	{
		itemSearchTextField = new JTextField();
		// Typing or deleting reruns the filter. changedUpdate reports attribute changes, which a
		// plain text field does not make, so it is left empty.
		itemSearchTextField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				searchItems();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				searchItems();
			}
		});

		itemListTable = new ListTable<VectorObjects>(new String[] { "Item" });
		itemListTablePanel = new JScrollPane(itemListTable.getTable());

		itemListTable.getModel().getNotEditableColumns().add(ITEM_LIST_TABLE_NAME_COL);
		itemListTable.getTable().addMouseListener(new MouseListener()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click opens an item. The name is read from the first entry of the
				// table's selection and looked up in items.
				if (e.getClickCount() == 2)
				{
					String name = (String) itemListTable.getSelectedData().get(0)
							.vectorAccess(ITEM_LIST_TABLE_NAME_COL);
					Item item = items.get(name);
					showSelectedItem(item);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
			}
		});

		itemListImportButton = new JButton("Import");
		itemListExportButton = new JButton("Export");
		itemListImportButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				importItems();
			}
		});
		itemListExportButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exportItems();
			}
		});
	}

	/**
	 * A cancelled or non-integer run count does nothing. The run count is passed to getPrice as
	 * its third argument; each collected amount is then subtracted from that part's stock through
	 * Item.consumeStock. The panel is not redrawn here, so Lack keeps its old values until the
	 * item is shown again, for example by pressing Enter in the run-count field.
	 */
	private void consumeStock()
	{
		if (showingItem != null)
		{
			String process = JOptionPane.showInputDialog(AppPrice.this,
					"Input the process times of the production.", "Process Times",
					JOptionPane.QUESTION_MESSAGE);
			if (process != null && Variable.isInteger(process))
			{
				int times = Integer.parseInt(process);
				Map<String, Variable<Integer>> rawMaterials = new LinkedHashMap<String, Variable<Integer>>();
				showingItem.getPrice(getItems(), rawMaterials, times);
				for (Map.Entry<String, Variable<Integer>> entry : rawMaterials.entrySet())
				{
					Item item = getItems().get(entry.getKey());
					Integer amount = entry.getValue().value;
					item.consumeStock(new BigDecimal(amount));
				}
			}
		}
	}

	private void deleteComposition()
	{
		// saveItem runs before refreshData, so the item named in the name field is rebuilt from
		// the remaining rows. When no rows remain, saveItem skips its composition branch and
		// changes price and stock only if both fields are filled.
		getItemCompositionTable().getData().removeAll(getItemCompositionTable().getSelectedData());
		saveItem();
		getItemCompositionTable().refreshData();
	}

	private void deleteItem()
	{
		// Every selected name is removed from the map. Items whose composition names it are left
		// unchanged, and the detail panel keeps showing the removed item.
		for (VectorObjects o : getItemListTable().getSelectedData())
		{
			String name = (String) o.vectorAccess(ITEM_LIST_TABLE_NAME_COL);
			getItems().remove(name);
		}
		searchItems();
	}

	/**
	 * Keeps one previous version. The old backup is deleted, the current data file is renamed to
	 * the backup, and then all items are written fresh in GBK, the encoding importItems reads. If
	 * the new file cannot be opened, the old one is moved back and the user is told.
	 */
	private void exportItems()
	{
		DataWriter writer = new DataWriter();
		try
		{
			ItemsImporter.DATA_BACKUP_FILE.delete();
			ItemsImporter.DATA_FILE.renameTo(ItemsImporter.DATA_BACKUP_FILE);
			writer.setDataFile(ItemsImporter.DATA_FILE, "GBK");
			for (Item item : items.values())
			{
				writer.write(item.toString());
			}
			JOptionPane.showMessageDialog(AppPrice.this, "Export finished.", "Finish",
					JOptionPane.INFORMATION_MESSAGE);
			// The title shows the data file's new modification time, as it does after an import.
			this.setTitle(ItemsImporter.DATA_FILE.lastModified());
		}
		catch (UnsupportedEncodingException e1)
		{
			// On this path the renamed file stays under the backup name and no message is shown.
			e1.printStackTrace();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			ItemsImporter.DATA_BACKUP_FILE.renameTo(ItemsImporter.DATA_FILE);
			JOptionPane.showMessageDialog(AppPrice.this, "Export failed: " + e1.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			writer.close();
		}
	}

	public JTextField getItemCompositionAmountTextField()
	{
		return itemCompositionAmountTextField;
	}

	public JTextField getItemCompositionNameTextField()
	{
		return itemCompositionNameTextField;
	}

	public ListTable<VectorObjects> getItemCompositionTable()
	{
		return itemCompositionTable;
	}

	public ListTable<VectorObjects> getItemListTable()
	{
		return itemListTable;
	}

	public JTextField getItemNameTextField()
	{
		return itemNameTextField;
	}

	public JTextField getItemPreProduceTextField()
	{
		return itemPreProduceTextField;
	}

	public JTextField getItemPriceTextField()
	{
		return itemPriceTextField;
	}

	public ListTable<VectorObjects> getItemRawMaterialsTable()
	{
		return itemRawMaterialsTable;
	}

	/**
	 * Returns the live map; saveItem, deleteItem and the listeners change it directly.
	 */
	public Map<String, Item> getItems()
	{
		return items;
	}

	public JTextField getItemSearchTextField()
	{
		return itemSearchTextField;
	}

	public JTextField getItemStockTextField()
	{
		return itemStockTextField;
	}

	/**
	 * Replaces the whole item map with the file contents, so unsaved edits are discarded. If
	 * reading fails, the exception is printed and items keeps its previous value, at the first
	 * start an empty map.
	 */
	private void importItems()
	{
		ItemsImporter importer = new ItemsImporter();
		try
		{
			importer.setDataFile(ItemsImporter.DATA_FILE, "GBK");
			importer.read();
			this.items = importer.getItems();
			// refreshItemList lists every name regardless of the search text; the filter applies
			// again at the next keystroke or save.
			refreshItemList();
			this.setTitle(ItemsImporter.DATA_FILE.lastModified());
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
	}

	private void newItem()
	{
		// showingItem is cleared before the tables are emptied, so any change event from the
		// clearing finds no item for the composition listener to write into and no rows for the
		// raw-material listener to read.
		showingItem = null;
		clearShowingItem();
	}

	/**
	 * Any text Integer.parseInt rejects falls back to 1: "abc", " 3" (leading space) and "1,000"
	 * all give 1. Zero or a negative number is returned as entered.
	 */
	private int preProduceTimes()
	{
		int times = 1;
		try
		{
			times = Integer.parseInt(getItemPreProduceTextField().getText());
		}
		catch (NumberFormatException e)
		{
		}
		return times;
	}

	/**
	 * Both dialogs are always shown. The purchase is applied only to a shown item, when the price
	 * is a number and the amount is an integer.
	 */
	private void purchaseStock()
	{
		String price = JOptionPane.showInputDialog(AppPrice.this,
				"Input the price of the stock you purchase.", "Purchase Price",
				JOptionPane.QUESTION_MESSAGE);
		String amount = JOptionPane.showInputDialog(AppPrice.this,
				"Input the amount of the stock you purchase.", "Purchase Amount",
				JOptionPane.QUESTION_MESSAGE);
		if (showingItem != null && price != null && amount != null && Variable.isNumber(price)
				&& Variable.isInteger(amount))
		{
			// The price and amount are passed as typed, without removing commas. The panel is
			// redrawn so that Stock and the table reflect the purchase.
			showingItem.purchaseStock(new BigDecimal(price), new BigDecimal(amount));
			showSelectedItem(showingItem);
		}
	}

	/**
	 * Lists every name in map order and ignores the search field, unlike searchItems.
	 */
	public void refreshItemList()
	{
		getItemListTable().getData().clear();
		for (String name : getItems().keySet())
		{
			getItemListTable().getData().add(new VectorObjects(new Object[] { name }));
		}
		getItemListTable().refreshData();
	}

	/**
	 * Works on the name in the name field. An unknown name creates an item and makes it the shown
	 * one; a known name is updated in place even if another item is shown, and showingItem stays
	 * as it was. When the composition table has rows, the composition is rebuilt and price and
	 * stock are set to null. Otherwise the typed values are used: price "1,200.50" and stock "30"
	 * give 1200.50 and 30.
	 */
	private void saveItem()
	{
		String name = getItemNameTextField().getText().trim();
		String price = filterFormatNumberString(getItemPriceTextField().getText());
		String stock = filterFormatNumberString(getItemStockTextField().getText());
		List<VectorObjects> composition = getItemCompositionTable().getData();

		if (name.length() > 0 && ((price.length() > 0 && stock.length() > 0) || composition.size() > 0))
		{
			Item item = getItems().get(name);
			if (item == null)
			{
				item = new Item(name, price, stock, new LinkedHashMap<String, Integer>());
				getItems().put(name, item);
				showingItem = item;
			}

			if (composition.size() > 0)
			{
				item.getComposition().clear();
				for (VectorObjects c : composition)
				{
					item.getComposition().put(
							(String) c.vectorAccess(ITEM_COMPOSITION_TABLE_NAME_COL),
							Integer.valueOf(filterFormatNumberString((String) c.vectorAccess(ITEM_COMPOSITION_TABLE_AMOUNT_COL))));
				}
				item.setPrice(null);
				item.setStock(null);
			}
			else if (price.length() > 0 && stock.length() > 0)
			{
				item.setPrice(new BigDecimal(price));
				item.setStock(new BigDecimal(stock));
			}

			// Rebuilds the list with the current filter. The detail panel is not redrawn, so the
			// typed values stay in the fields.
			searchItems();
		}
	}

	/**
	 * Matching is a case-sensitive substring test: "ore" matches "Core" but not "ORE". Blank or
	 * whitespace-only text lists every name. Both branches keep map order.
	 */
	private void searchItems()
	{
		String search = itemSearchTextField.getText().trim();
		List<VectorObjects> list = getItemListTable().getData();
		list.clear();
		if (search.length() > 0)
		{
			for (String name : getItems().keySet())
			{
				if (name.indexOf(search) > -1)
				{
					list.add(new VectorObjects(new Object[] { name }));
				}
			}
		}
		else
		{
			for (String name : getItems().keySet())
			{
				list.add(new VectorObjects(new Object[] { name }));
			}
		}
		getItemListTable().refreshData();
	}

	/**
	 * File.lastModified returns 0 when the file does not exist, so a missing data file gives a
	 * title without a time.
	 */
	private void setTitle(long time)
	{
		String title = "Price - EVE - pricetool.example";
		if (time > 0)
		{
			title += " - " + Tools.getDateTimeString(time);
		}
		super.setTitle(title);
	}

	/**
	 * Amounts are shown grouped: 1500 becomes "1,500". That is why the composition listener and
	 * saveItem strip commas before Integer.valueOf.
	 */
	private void showItemComposition(Item item)
	{
		getItemCompositionTable().getData().clear();
		for (Map.Entry<String, Integer> entry : item.getComposition().entrySet())
		{
			getItemCompositionTable().getData().add(
					new VectorObjects(new Object[] { entry.getKey(),
							Variable.numberFormatString(entry.getValue(), INTEGER_FORMAT) }));
		}
		getItemCompositionTable().refreshData();
	}

	private void showRawMaterials(Map<String, Variable<Integer>> rawMaterials, int times,
			BigDecimal unit)
	{
		getItemRawMaterialsTable().getData().clear();
		// unit is the price of one run; scaling it by the run count makes % each part's share of
		// the total for all runs.
		unit = unit.multiply(new BigDecimal(times));
		BigDecimal hundred = new BigDecimal("100");
		for (Map.Entry<String, Variable<Integer>> entry : rawMaterials.entrySet())
		{
			String name = entry.getKey();
			// Per-run amount times runs: 4 per run with 3 runs gives 12.
			Integer amount = entry.getValue().value * times;
			// Shortfall against stock, never below zero: 30 needed with 12 in stock gives 18, and
			// with 40 in stock gives 0. A part without a stock, such as one whose last composition
			// row was deleted, lacks all of it.
			BigDecimal stock = getItems().get(name).getStock();
			Integer lack = Math.max(amount - (stock == null ? 0 : stock.intValue()), 0);
			BigDecimal price = getItems().get(name).getPrice(null, null, 1);
			BigDecimal cost = getItems().get(name).getPrice(null, null, amount);
			// % stays zero when the total is zero or negative, which avoids dividing by zero.
			BigDecimal per = BigDecimal.ZERO;
			if (unit.compareTo(per) > 0)
			{
				// Share of the total in percent: cost / (total / 100). Total 100 and cost 25 give
				// 25.00. The intermediate quotient is rounded to the same scale and mode too.
				per = cost.divide(unit.divide(hundred, Item.ITEM_PRICE_SCALE, BigDecimal.ROUND_HALF_UP),
						Item.ITEM_PRICE_SCALE, BigDecimal.ROUND_HALF_UP);
			}
			VectorObjects row = new VectorObjects(new Object[] { name,
					Variable.numberFormatString(amount, INTEGER_FORMAT),
					Variable.numberFormatString(lack, INTEGER_FORMAT),
					Variable.numberFormatString(price, DECIMAL_FORMAT),
					Variable.numberFormatString(cost, DECIMAL_FORMAT),
					Variable.numberFormatString(per, DECIMAL_FORMAT) });
			getItemRawMaterialsTable().getData().add(row);
		}
		getItemRawMaterialsTable().refreshData();
	}

	/**
	 * The breakdown is computed once for a single run and then scaled in showRawMaterials, so the
	 * Price field shows the one-run price whatever the run count. A null item leaves the panel and
	 * showingItem unchanged.
	 */
	private void showSelectedItem(Item item)
	{
		if (item != null)
		{
			this.showing = true;

			this.showingItem = item;

			clearShowingItem();

			int times = preProduceTimes();

			Map<String, Variable<Integer>> rawMaterials = new LinkedHashMap<String, Variable<Integer>>();
			// Given the shared item map and an empty rawMaterials map, the same call also fills
			// rawMaterials, which showRawMaterials then reads.
			BigDecimal unit = item.getPrice(getItems(), rawMaterials, 1);

			getItemNameTextField().setText(item.getName());
			getItemPriceTextField().setText(
					Variable.numberFormatString(unit, DECIMAL_FORMAT));
			// Stock is shown only when set. Saving with composition rows sets it to null, so for
			// such items the field stays empty after clearShowingItem.
			if (item.getStock() != null)
			{
				getItemStockTextField()
						.setText(
								Variable.numberFormatString(item.getStock(),
										INTEGER_FORMAT));
			}

			showItemComposition(item);
			showRawMaterials(rawMaterials, times, unit);

			this.showing = false;
		}
	}
}
