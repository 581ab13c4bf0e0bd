package zalderex.jspupload.parsing;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A classe CfuMultipartParser faz a analise do input stream original (HttpServletRequest)
 * de acordo com o formato RFC 1867 e retorna o arquivo em upload e seus atributos
 * pelo acesso aos parâmetros das funções (fields e files de JSPUpload).
 * 
 */
public class CfuMultipartParser {
	/**
	 * Size threshold in bytes. Items larger than 4096 bytes are written to files in the repository
	 * directory; smaller ones stay in memory.
	 */
	public static int MEMBUFFER = 4096;
	
	/**
	 * Constructor da classe
	 */
	public CfuMultipartParser() {}

	/**
	 * Recebe um ServletRequest, extrai o arquivo em upload (se houver) e seus parâmetros.
	 * O upload stream é processado de acordo com o formato RFC 1867 e retornado
	 * através de objetos Java.
	 *
	 * @param request ServletRequest
	 * @param items Vector (não é usado)
	 * @param sizeMax tamanho máximo permitido da requisição
	 * @param fields Hashtable de campos (retorna o nome dos campos como <code>String</code>)
	 * @param files Hashtable de arquivos (retorna o nome dos campos como <code>String</code> e valores como UploadFile)
	 * @param directory path onde o arquivo será armazenado temporariamente enquanto está sendo carregado
	 * @param encoding codificação dos cabeçalhos e dos campos, ou <code>null</code> para a padrão
	 * @param useHistory pega o upload parcial de arquivo se houver
	 * @exception IOException entrada ou saída de dados com falha ou interrompida.
	 */
	public void handleRequest(
		HttpServletRequest request,
		@SuppressWarnings("rawtypes") Vector items,
		int sizeMax,
		@SuppressWarnings("rawtypes") Hashtable fields,
		@SuppressWarnings("rawtypes") Hashtable files,
		String directory,
		String encoding,
		boolean useHistory
	) throws IOException {
			CfuFileItemFactory factory = new CfuFileItemFactory();
			factory.setSizeThreshold(CfuMultipartParser.MEMBUFFER);
			factory.setRepository(new File(directory));
			ServletFileUpload upload = new ServletFileUpload( factory );
			if(encoding != null)
				upload.setHeaderEncoding(encoding);
			// Limits the whole request, not each file. A request over the limit makes parseRequest
			// throw a FileUploadException, and -1 disables the limit.
			upload.setSizeMax(sizeMax);
			List fileItems = null;
			try {
			    fileItems = upload.parseRequest(request);
			}catch( FileUploadException e ) {
				// With useHistory, the items created before the failure are used, and the last one
				// may be incomplete. Otherwise only the message of the cause is kept in the
				// IOException.
				if(useHistory)
				    fileItems = factory.getFileItemHistory();
				else 
					throw new IOException(e.getMessage());
			}
			Iterator it = fileItems.iterator();
			String field = null;
			while( it.hasNext() ) {
				FileItem item = (FileItem) it.next();
				field = item.getFieldName();
				if(item.isFormField()) {
					String value = null;
					if(encoding != null) 
						value = item.getString(encoding);
					else
						value = item.getString();
					// Repeated field names collect their values in arrival order in one Vector per
					// name.
					Vector v = (Vector) fields.get( field );
					if( v == null ) {
						v = new Vector();
						fields.put( field, v );
					}
					v.addElement( value );
				}
				else {
					String name = item.getName();
					// A file part with no file name is skipped and never reaches files.
					if( name != null ) {
						CfuUploadFile uploadFile = new CfuUploadFile( item );
						// mantém apenas o nome do arquivo, sem o caminho enviado pelo cliente
						String tmp = name.replace( '\\', '/' );
						// For example, "C:\docs\a.txt" becomes "a.txt", and a name without
						// separators is kept as is.
						int ind = tmp.lastIndexOf( "/" );
						if( ind != -1 )
							tmp = tmp.substring( ind+1, tmp.length() );
						uploadFile.setFileName( tmp );
						uploadFile.setContentType( item.getContentType() );
						uploadFile.setFileSize( item.getSize() );
						// A later file part with the same field name replaces the earlier one.
						files.put( field, uploadFile );
					}
				}
			}
		}
}
