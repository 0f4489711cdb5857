/*
 * Writes the raw XML of the incoming request to a fixed file path and rethrows any failure as a
 * DSAServiceException with code 1.
 */
package services;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class UploadBigFile extends DocumentService
{
    
    public void upload() throws Exception
    {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream("c:\\bigfile.xml")))
        {
            writer.write(request.getXML());
        }
        catch(Exception ex)
        {
            
            throw new DSAServiceException("this", "1", ex.getMessage(), ex);
        }
    }
}
