package com.zensario.pdf.syntax.structure;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.document.DocumentCatalog;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.interactive.Destination;
import com.zensario.pdf.syntax.interactive.DestinationMap;
import com.zensario.pdf.syntax.interactive.LinkAnnotation;
import com.zensario.pdf.syntax.interactive.OutlineEntry;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Manages and stores PDF objects, elements and metadata during document construction. It also acts as an intermediary between the PdfDocument and the
 * document's individual components.
 */
public final class DocumentWriter {

	/** Main PDF document. */
	private PdfDocument document;

	/** Document catalog reference. */
	private DocumentCatalog store;

	/** Internal list of all generated document objects and elements. */
	private final List<PdfIndirectObject> objects = new ArrayList<>();

	/** Maps names to destinations. */
	private DestinationMap destinations;

	/** Flag set by {@link #finish()}; streams are Flate-compressed while it is set. */
	private boolean finished;

	/** Calendar used for the document's dates. */
	private final Calendar calendar;

	/** Counter tracking the number of objects that have been written to the document. */
	private int writtenCount;

	/** Sequential counter handed out by {@link #nextObjectNumber()}. */
	private int idCounter;


	/**
	 * Constructs a DocumentWriter with default settings.
	 */
	public DocumentWriter() {
		this.calendar = new GregorianCalendar();
	}

	/**
	 * Constructs a DocumentWriter for a PDF document with specified page area properties.
	 * @param document  the PDF document to which content will be written.
	 * @param pageArea  the dimensions and layout properties of the page.
	 */
	DocumentWriter(PdfDocument document, PageArea pageArea) {
		this();
		this.document = document;

		// Initialize the document nodes
		store = new DocumentCatalog(this, pageArea);

		// Initialize the destination map
		this.destinations = new DestinationMap();
	}

	/**
	 * Returns the calendar used for tracking dates and times in the document.
	 * @return  the Calendar instance for this document.
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * Indicates whether the finished flag is set.
	 * @return  true if {@link #finish()} has been called; false otherwise.
	 */
	public boolean isFinished() {
		return finished;
	}

	/** Marks the document as finished. */
	public void finish() {
		this.finished = true;
	}

	/**
	 * Retrieves the destination registered under the specified name.
	 * @param name  the name of the destination.
	 * @return  the destination found by the destination map.
	 */
	public Destination findDestination(String name) {
		return destinations.find(name);
	}

	/**
	 * Registers a destination under a name.
	 * @param name         the name of the destination.
	 * @param destination  the destination of the link.
	 */
	public void registerDestination(String name, Destination destination) {
		// An existing destination under the same name is kept and the new one is ignored.
		destinations.addIfAbsent(name, destination);
	}

	/**
	 * Retrieves the document catalog associated with this writer.
	 * @return  the internal document catalog, or null if none is set.
	 */
	final DocumentCatalog getDocumentStore() {
		return store;
	}

	/**
	 * Returns the page created by the document catalog.
	 * @return  the page object.
	 */
	public Page getRootNode() {
		// Each call adds a new page to the catalog instead of returning an existing one.
		return store.addPage();
	}

	/**
	 * Returns the last page of the document catalog.
	 * @return  the page object.
	 */
	public Page getInfoNode() {
		return store.getLastPage();
	}

	/**
	 * Retrieves the pages of the document catalog.
	 * @return  a list of page objects.
	 */
	public List<Page> getDocumentNodes() {
		return store.getPages();
	}

	/**
	 * Returns the label of the specified page.
	 * @param node  the page object to describe.
	 * @return  a descriptive string label for the page.
	 */
	public String describeNode(Page node) {
		return store.getPageLabel(node);
	}

	/**
	 * Adds a structure element for a page to the document catalog.
	 * @param node  the page object.
	 * @param b2    first numeric value passed to the catalog.
	 * @param b3    second numeric value passed to the catalog.
	 * @param name  the text passed to the catalog.
	 */
	public void setNodeValue(Page node, int b2, int b3, String name) {
		store.addStructureElement(node, b2, b3, name);
	}

	/**
	 * Retrieves the outlines entry of the document catalog.
	 * @return  the outline entry of the catalog.
	 */
	public OutlineEntry getOutlines() {
		return store.getOutlines();
	}

	/**
	 * Generates and retrieves the next available sequential number.
	 * @return  the next number to be used.
	 */
	public int nextObjectNumber() {
		// Post-increment, so the first call returns 0.
		return idCounter++;
	}

	/**
	 * Adds a new indirect object to the document and returns its assigned object ID.
	 * @param object  the indirect object to add.
	 * @return        the object ID assigned to the added object.
	 */
	public int addObject(PdfIndirectObject object) {
		// The index is taken before the add, so with n objects held the new object gets n + 1;
		// object number 0 is never handed out, which keeps the free xref entry unused.
		int index = getObjectCount();
		objects.add(object);
		return index;
	}

	/**
	 * Sets the page label start of the document catalog.
	 * @param count  the value to pass to the catalog.
	 */
	public void setPageCount(int count) {
		this.store.setPageLabelStart(count);
	}

	/**
	 * Writes the document's objects to the specified PDF writer.
	 * @param writer  the PdfWriter to which the objects should be written.
	 * @throws IOException  if an error occurs during the write operation.
	 */
	final void writeObjects(PdfWriter writer) throws IOException {
		// Prepare link annotations immediately before writing, iterating over a copy of the object list
		ArrayList<PdfIndirectObject> sorted = new ArrayList<PdfIndirectObject>(objects);
		// Link annotations are prepared on a copy of the list, so objects they add to the writer
		// during this step do not disturb the iteration.
		for (PdfIndirectObject object : sorted) {
			if (object instanceof LinkAnnotation) {
				((LinkAnnotation) object).resolveDestination();
			}
		}

		// Write document objects
		for (PdfIndirectObject object : objects) {
			// Offsets are recorded in list order, so the xref entries line up with object numbers
			// only because objects are numbered by insertion order.
			document.addXrefOffset(writer.size());
			object.write(writer);
			writtenCount++;
		}
	}

	/**
	 * Returns the progress percentage of document object generation.
	 * @return  the progress percentage as an integer value.
	 */
	public int getProgress() {
		// Writing covers 80 percent of the progress scale; with 9 objects (count 10) and 5 written
		// this gives 80 * 5 / 10 = 40. The count is never zero, so there is no division by zero.
		return 80 * writtenCount / getObjectCount();
	}

	/**
	 * Returns the total number of objects in the document.
	 * @return  the total object count as an integer value.
	 */
	final int getObjectCount() {
		// One more than the list size, because object 0 is the free entry; this is also the value
		// of the trailer /Size.
		return objects.size() + 1;
	}
}
