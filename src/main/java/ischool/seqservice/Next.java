/*
 * Hands out the next value of a named counter kept in the _sequence table. execute reads the
 * sequence name and an optional ForceIncrement attribute from the request. In one transaction it
 * locks and reads the row, adds the increment, wraps back toward min_value when max_value is
 * passed, writes the new value and commits. The response carries both the new value and the value
 * it replaced.
 */
package ischool.seqservice;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Next extends DocumentService {

    /**
     * Throws DSAServiceException "001" when no row has the name, rethrows any other failure as
     * RuntimeException, and always closes the connection, ignoring errors from close.
     */
    public void execute() {
        Connection conn =  newDefaultConnection();
        
        try {

            XmlHelper hlp = new XmlHelper(this.request.getContent());
            String seqname = hlp.getElementText("Name");
            // Read before the transaction starts; 0 means the row's stored increment is used.
            int force_increment = this.getForceIncrement();

            // begin transaction
            conn.setAutoCommit(false);
            // With auto-commit off, the row lock taken below lasts until commit instead of ending
            // with the statement.
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

            // dummy update on the _sequence table
            String strDummy = "update _sequence set name=name where name=?";
            // Updating the row to itself takes its write lock. A concurrent call for the same name
            // waits here until this transaction commits, and then reads the committed
            // current_value, so two callers cannot both add to the same old value.
            PreparedStatement lockCmd = conn.prepareStatement(strDummy);
            lockCmd.setString(1, seqname);
            lockCmd.executeUpdate();
            lockCmd.close();
            
            // build query statement
            String strSelectCmd = "select * from _sequence where name=?";
            PreparedStatement cmd = conn.prepareStatement(strSelectCmd);
            cmd.setString(1, seqname);
            ResultSet current = cmd.executeQuery();
            XmlHelper rsp = new XmlHelper("Response");
            if (current.next())
            {
                long current_value = current.getLong("current_value");
                long min_value = current.getLong("min_value");
                long max_value = current.getLong("max_value"); 
                // A nonzero ForceIncrement replaces the stored increment for this call only; the
                // stored increment column is not changed.
                int increment = (force_increment==0?current.getInt("increment"):force_increment);
                long next_value = current_value + increment;
                // Example: min 1, max 100, current 98 and increment 5 give 103, which becomes 103
                // - 100 + (1 - 1) = 3.
                if (next_value>max_value){
                    next_value = next_value-max_value + (min_value-1);
                }
                
                // build update statement
                String strUpdateCmd = "update _sequence set current_value='" + next_value + "' where name=?";
                PreparedStatement updateCmd = conn.prepareStatement(strUpdateCmd);
                updateCmd.setString(1, seqname);
                updateCmd.executeUpdate();
                
                // commit transaction
                conn.commit();
                
                // Sequence holds the new value, and its OriginSequence attribute holds the
                // current_value read before the increment.
                rsp.addElement(".", "Sequence", String.valueOf(next_value));
                rsp.setAttribute("Sequence", "OriginSequence", String.valueOf(current_value));
                cmd.close();
                updateCmd.close();
                this.response.setContent(rsp.getBaseXml());
            }
            else
            {
                throw new DSAServiceException(this, "001",  "指定的 Sequence 不存在。");
            }
        }
        catch (DSAServiceException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
        finally {
            try {
                conn.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Returns the ForceIncrement attribute of the Name element as an int. Anything Integer.valueOf
     * cannot parse, such as an absent or non-numeric attribute, yields 0.
     */
    private int getForceIncrement() {
        XmlHelper hlp = new XmlHelper(this.request.getContent());
        String strForceIncrement = hlp.getElement("Name").getAttribute("ForceIncrement");
        try {
            return Integer.valueOf(strForceIncrement);
        }
        catch (Exception ex) {
            return 0;
        }
    }

}
