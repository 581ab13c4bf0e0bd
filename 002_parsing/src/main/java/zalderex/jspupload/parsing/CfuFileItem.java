package zalderex.jspupload.parsing;

import java.io.File;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * A classe CfuFileItem implementa FileItem e estende DiskFileItem e o que permite acessar
 *  à pasta temporária onde o arquivo em upload está temporariamente armazenado.
 */

public class CfuFileItem extends DiskFileItem {
	/**
	 * Construtor da classe
	 */
	public CfuFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
			int sizeThreshold, File repository) {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
	}

	/**
	 * Retorna o objeto File que representa o arquivo em upload na pasta temporária.
	 * @return java.io.File
	 */	
	public File getTempFile() {
		// Makes the inherited getTempFile public so the factory and callers can reach the
		// temporary file behind the item.
		return super.getTempFile();
	}

}
