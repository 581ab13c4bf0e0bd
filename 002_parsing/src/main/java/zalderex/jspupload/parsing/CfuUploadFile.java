package zalderex.jspupload.parsing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import zalderex.jspupload.UploadFile;

import org.apache.commons.fileupload.FileItem;

/**
 * A classe CfuUploadFile é usado para conter um FileItem e seus atributos. Representa um arquivo que foi enviado para o servidor via um formulário html. 
 * 
 */
public class CfuUploadFile extends UploadFile {
	private FileItem tmpCfuItem = null;

	/**
	 * Construtor da classe
	 */
	public CfuUploadFile() {}
	
	/**
	 * Construtor da classe que recebe um FileItem
	 * @param item
	 */
	public CfuUploadFile( FileItem item ) {
		tmpCfuItem = item;
	}

	/**
	 * Obtém os dados do arquivo em um byte array usando o inputStream do arquivo e retorna o byte array contendo o arquivo.
	 * Este método pode ser muito custoso se o arquivo a ser transferido é muito grande.
	 * @return byte[] - um byte array representando a imagem ou arquivo
	 */		
    public byte[] getData() {
		// No stream is opened for an empty or unsized file, as none would be read or closed.
		InputStream inpuStream = (int) getFileSize() > 0 ? getInpuStream() : null;
    	if(inpuStream != null) {
			// The buffer is sized from the stored file size, so setFileSize must be called first.
			// A size of zero gives null, not an empty array.
			int nbytes = (int) getFileSize();
			if(nbytes > 0) {
				byte[] temparray = new byte[nbytes];
				try {
					inpuStream.read(temparray);
					inpuStream.close();
				}catch (IOException e) {
				}
				return temparray;
				}
				else return null;
		}
		else return null;
    }
    
    /**
     * Este método é usado para apagar o arquivo a partir da pasta temporária (se o arquivo foi 
     * enviado para a pasta temporária). Se o FileItem de um CfuUploadFile é null ou o método 
     * saveAs tenha sido usado, quando este método for chamado, o arquivo não será apagado fisicamente
     */
    public void reset() {
		// Removes the item's temporary file, if there is one. Nothing happens without an item.
		if(tmpCfuItem != null)
			tmpCfuItem.delete();
	}


    /**
     * Obtem o arquivo do inputStream de FileItem
     * @return java.io.InputStream
     */
    public InputStream getInpuStream() {
        // A null result means either that there is no item or that its stream could not be opened.
        if( tmpCfuItem == null ) return null;
        try {
            return new BufferedInputStream( tmpCfuItem.getInputStream() );    
        }
        catch( IOException e ) {
            return null; 
        }
    }
    
    /**
     * Use este método para copiar um arquivo em upload de uma localização diferente da pasta temporária
     * @param f
     * @throws java.io.IOException
     */
    protected void saveAs( File f ) throws IOException {
        // A null target or a missing item makes this a no-op.
        if(f != null && tmpCfuItem != null) {
           try {
               tmpCfuItem.write(f);
           }catch(Exception e) {
               // FileItem.write declares Exception, so any failure is rethrown as an IOException
               // carrying only the message.
               throw new IOException(e.getMessage());
           }
        }
    }
    
    /*
     * Usado por jspUpload para retornar o FileItem. 
     */
    public FileItem getCfuFileItem() {
        return tmpCfuItem;
    }

}
