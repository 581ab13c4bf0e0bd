package zalderex.jspupload.parsing;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;

/**
 * A classe CfuFileItemFactory estende DiskFileItemFactory e é usada para criar 
 * instâncias de CfuItem (que implementa FileItem).
 */

public class CfuFileItemFactory extends DiskFileItemFactory {
	/**
	 * Every item this factory has created, in creation order, so that partial uploads remain
	 * reachable after parsing fails.
	 */
	private List history=null;
	
	/**
	 * Construtor da classe
	 */
	public CfuFileItemFactory() {
		resetFileItemHistory();
	}

	/**
	 * Cria um objeto CfuFileItem armazenando-o num vetor de CfuFileItem. 
	 * Este objeto será retornado ao CfuMultipartParser.
	 * 
	 * @param fieldName The name of the form field.
     * @param contentType The content type passed by the browser or <code>null</code> if 
     *                    not specified.
     * @param isFormField <code>true</code> if this is plain form field; 
     *                    <code>false</code> otherwise.
     * @param fileName The original file name in the user's file system, or 
     *                 <code>null</code> if not specified.
	 * @return org.apache.commons.fileupload.FileItem
	 */
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		CfuFileItem item = new CfuFileItem(fieldName, contentType, isFormField, fileName, super.getSizeThreshold(), super.getRepository());
		// Recorded as soon as the item is created, so the item stays listed even if parsing stops
		// later.
		history.add(item);
        FileCleaningTracker fileCleaningTracker = super.getFileCleaningTracker();
        // Tracking is optional. With the item as the marker, its temp file is deleted once the
        // item is garbage collected.
        if (fileCleaningTracker != null)
            fileCleaningTracker.track(item.getTempFile(), item);
		return item;
	}

	/**
	 * Retorna um vetor contendo os objetos CfuFileItem que foram parcialmente
	 * carregados antes da ocorrência de um FileUploadException.
	 * @return java.util.List
	 */
	public List getFileItemHistory() {
		return history;
	}

	/**
	 * Cria (ou recria) um novo vetor para os objetos CfuFileItem por comodidade.
	 */
	public void resetFileItemHistory() {
		history = new ArrayList();
	}

}
