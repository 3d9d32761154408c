/*
 * Drives the CategoryNChange window end to end from JUnit. Each test starts it through main, puts
 * folder paths straight into its private fields, clicks its buttons on the event thread and reads
 * its log text area. The converted XML is parsed back to check the version bump, the exemption
 * rename and the added ProductID attribute. Dialog-opening buttons go through clickAnswering,
 * which clicks on a second thread so the test thread can find and answer the modal dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class CategoryNChangeTest {

	/**
	 * Output a must keep this namespace, and the tests also use it to tell a's root from b's,
	 * which has none.
	 */
	private static final String NS = "http://webstds.ipc.org/175x/2.0";
	/**
	 * Checkbox labels, matched exactly by find when the tests read or toggle the boxes.
	 */
	private static final String EXEMPT = "Convert ExemptionListV1 to EL2006/690/EC";
	private static final String SUPPLIER = "Supplier provides Mfr Item Version & Manufacturing Site";
	// The v1.0 sample: IPC-175x namespace, a Response with no fieldLock, a ProductID with a version only
	private static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<MainDeclaration xmlns=\"" + NS + "\" version=\"1.0\">\n"
			+ "  <BusinessInfo><Response date=\"2007-03-01\"><SupplyCompany name=\"Acme Parts\"/></Response></BusinessInfo>\n"
			+ "  <Product unitType=\"Each\">\n"
			+ "    <ProductID itemNumber=\"R-100\" itemName=\"Resistor\" version=\"B\"/>\n"
			+ "    <RoHSDeclaration><ExemptionListID identity=\"ExemptionListV1\"/></RoHSDeclaration>\n"
			+ "  </Product>\n</MainDeclaration>\n";
	// No namespace, a Response with its own fieldLock, a ProductID with a site only
	private static final String PLAIN = "<MainDeclaration version=\"1.0\"><BusinessInfo><Response fieldLock=\"false\"/></BusinessInfo>"
			+ "<Product><ProductID itemNumber=\"C-7\" manufacturingSite=\"Plant 2\"/>"
			+ "<RoHSDeclaration exemptionList=\"ExemptionListV1\"/></Product></MainDeclaration>";

	/**
	 * Gives each test fresh folders that JUnit deletes after the test, so outputs never leak
	 * between runs.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private CategoryNChange frame;

	@Before public void start() throws Exception {
		CategoryNChange.main(new String[0]);
		// Waiting on an empty task makes any work that main queued on the event thread run before
		// the frame lookup.
		SwingUtilities.invokeAndWait(() -> {});
		// Takes the first showing CategoryNChange, so frames left hidden by an earlier test's
		// dispose are skipped.
		frame = (CategoryNChange) Arrays.stream(Frame.getFrames())
				.filter(f -> f instanceof CategoryNChange && f.isShowing()).findFirst().orElse(null);
		assertNotNull(frame);
	}

	@After public void close() {
		onEdt(() -> frame.dispose());
	}

	@Test public void mainShowsTheWindow() {
		assertEquals("IPC175x v1.0 -> v1.1 Conversion tool", frame.getTitle());
		assertTrue(find(frame, JCheckBox.class, EXEMPT).isSelected());
		assertFalse(find(frame, JCheckBox.class, SUPPLIER).isSelected());
	}

	@Test public void processWithoutBothFoldersLogsAnError() throws Exception {
		// The input folder holds three files, but no output folder is set.
		File in = inputs();
		set("inPath", in.getPath());
		click(frame, "Process Files");
		assertTrue(log().contains("ERROR: One of Input/Output Folder has not been set yet."));
		assertFalse(log().contains("Saving"));
		// Still three files, so the error path wrote nothing into the input folder.
		assertEquals(3, in.list().length);
	}

	@Test public void eachBoxPairAppliesItsStylesheet() throws Exception {
		File in = inputs();
		// From the start state (exemption ticked, supplier clear), each click gives the next pair
		String[] clicks = {null, SUPPLIER, EXEMPT, SUPPLIER};
		// Each pair is (exemption ticked, supplier ticked) after that step's click; for example
		// step 1 clicks the supplier box, turning (true, false) into (true, true).
		boolean[][] pairs = {{true, false}, {true, true}, {false, true}, {false, false}};
		for (int i = 0; i < clicks.length; i++) {
			if (clicks[i] != null) { click(frame, clicks[i]); }
			boolean exempt = pairs[i][0], supp = pairs[i][1];
			// A new output folder each pass keeps the two-file count and the checks free of the
			// previous pass's results.
			File out = tmp.newFolder();
			set("inPath", in.getPath());
			set("outPath", out.getPath());
			click(frame, "Process Files");
			assertTrue(log().contains("Saving: " + new File(out, "a.xml").getPath()));
			assertTrue(log().endsWith("Done.\n"));
			// Only a.xml and b.xml are written; notes.txt is not converted.
			assertEquals(2, out.list().length);

			Element a = root(new File(out, "a.xml"));
			assertEquals(NS, a.getNamespaceURI());
			assertEquals("1.1", a.getAttribute("version"));
			// a's Response had no fieldLock and gets "true", while b's own "false" is kept below.
			assertEquals("true", first(a, "Response").getAttribute("fieldLock"));
			assertEquals("Acme Parts", first(a, "SupplyCompany").getAttribute("name"));
			assertEquals(exempt ? "EL2006/690/EC" : "ExemptionListV1", first(a, "ExemptionListID").getAttribute("identity"));
			Element product = first(a, "ProductID");
			assertEquals("B", product.getAttribute("version"));
			assertEquals(supp, product.hasAttribute("manufacturingSite"));
			// The added attribute is empty, and getAttribute also gives "" when it is absent, so
			// this holds in both cases.
			assertEquals("", product.getAttribute("manufacturingSite"));

			Element b = root(new File(out, "b.xml"));
			assertEquals(null, b.getNamespaceURI());
			assertEquals("1.1", b.getAttribute("version"));
			assertEquals("false", first(b, "Response").getAttribute("fieldLock"));
			assertEquals(exempt ? "EL2006/690/EC" : "ExemptionListV1", first(b, "RoHSDeclaration").getAttribute("exemptionList"));
			product = first(b, "ProductID");
			assertEquals("Plant 2", product.getAttribute("manufacturingSite"));
			// b started with a site only, so the supplier option is seen as an added version
			// attribute.
			assertEquals(supp, product.hasAttribute("version"));
		}
	}

	@Test public void outputOptionsAddTheSuffixAndCancelClearsIt() throws Exception {
		File in = inputs(), out = tmp.newFolder();
		set("inPath", in.getPath());
		set("outPath", out.getPath());
		clickAnswering("Output options ...", d -> {
			find(d, AbstractButton.class, "Add to Original Base Name").doClick();
			// With text null, find returns the dialog's first JTextField, which takes the suffix.
			find(d, JTextField.class, null).setText("_v11");
			find(d, AbstractButton.class, "OK").doClick();
		});
		click(frame, "Process Files");
		assertEquals("1.1", root(new File(out, "a_v11.xml")).getAttribute("version"));
		// Both outputs carry the suffix, so a.xml becomes a_v11.xml.
		assertTrue(new File(out, "b_v11.xml").exists());

		// Cancelling the options dialog resets the suffix, so the next run writes a.xml under its
		// plain name.
		clickAnswering("Output options ...", d -> find(d, AbstractButton.class, "Cancel").doClick());
		File plain = tmp.newFolder();
		set("outPath", plain.getPath());
		click(frame, "Process Files");
		assertTrue(new File(plain, "a.xml").exists());
	}

	@Test public void overwriteCancelKeepsTheFilesAndAllConvertsEach() throws Exception {
		File dir = inputs();
		set("inPath", dir.getPath());
		set("outPath", dir.getPath());
		// Input and output are the same folder, so processing asks about overwriting, and Cancel
		// stops the run.
		clickAnswering("Process Files", d -> find(d, AbstractButton.class, "Cancel").doClick());
		assertTrue(log().contains("Choose another Output Folder or other Output options"));
		// The file still holds SAMPLE byte for byte, so nothing was written.
		assertEquals(SAMPLE, Files.readString(new File(dir, "a.xml").toPath()));

		// A file that does not parse is kept as it was and is not reported as saved
		File bad = new File(dir, "bad.xml");
		Files.writeString(bad.toPath(), "<MainDeclaration version=\"1.0\"><Response></MainDeclaration>");
		clickAnswering("Process Files", d -> find(d, AbstractButton.class, "All").doClick());
		assertEquals("1.1", root(new File(dir, "a.xml")).getAttribute("version"));
		assertEquals("1.1", root(new File(dir, "b.xml")).getAttribute("version"));
		assertEquals("<MainDeclaration version=\"1.0\"><Response></MainDeclaration>", Files.readString(bad.toPath()));
		assertTrue(log().contains("ERROR: Could not convert " + bad.getPath()));
		assertFalse(log().contains("Saving: " + bad.getPath()));
		// a, b, notes.txt and bad.xml: converting in place adds no files.
		assertEquals(4, dir.list().length);
	}

	// A folder with the two v1.0 files and a file that is not XML
	private File inputs() throws Exception {
		File dir = tmp.newFolder();
		Files.writeString(new File(dir, "a.xml").toPath(), SAMPLE);
		Files.writeString(new File(dir, "b.xml").toPath(), PLAIN);
		Files.writeString(new File(dir, "notes.txt").toPath(), "not a declaration");
		return dir;
	}

	// Stands in for the folder chooser
	private void set(String field, String value) throws Exception {
		java.lang.reflect.Field f = CategoryNChange.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(frame, value);
	}

	private String log() {
		return find(frame, JTextArea.class, null).getText();
	}

	// Clicks the button, then answers the modal dialog that it opens
	private void clickAnswering(String button, Consumer<JDialog> answer) throws Exception {
		// A doClick that opens a modal dialog does not return until the dialog closes, so the
		// click runs from another thread while this one polls for the dialog.
		Thread clicker = new Thread(() -> click(frame, button));
		clicker.start();
		JDialog dialog = null;
		// Polls up to 100 times at 100 ms, about ten seconds, taking any showing JDialog.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) { dialog = (JDialog) w; }
			}
		}
		// The lambda below needs an effectively final copy of the found dialog.
		JDialog shown = dialog;
		assertNotNull(shown);
		onEdt(() -> answer.accept(shown));
		clicker.join(10000);
		// The clicker thread must have ended, which means answering the dialog let the click
		// return.
		assertFalse(clicker.isAlive());
	}

	private static void click(Container c, String text) {
		onEdt(() -> find(c, AbstractButton.class, text).doClick());
	}

	/**
	 * Wraps the checked exceptions of invokeAndWait so lambdas and helpers without throws can use
	 * it.
	 */
	private static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	/**
	 * Depth-first search over the component tree that returns the first match, or null. A null
	 * text matches any component of the type; otherwise the child is cast to AbstractButton and
	 * its label must equal text.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null) { return t; }
			}
		}
		return null;
	}

	private static Element root(File f) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes getNamespaceURI return NS for a and null for b.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(f).getDocumentElement();
	}

	private static Element first(Element root, String localName) {
		// The "*" namespace matches elements in NS or in none, so one helper serves both files;
		// item(0) is null when no such element exists.
		return (Element) root.getElementsByTagNameNS("*", localName).item(0);
	}
}
