/*
 * String codes that this package passes to DSAServiceException to say which kind of failure
 * occurred.
 */
package extendfield;

public class ErrorCodes {
	public static String FieldNameDuplicate = "1";
	public static String GeneralSQLError = "2";
	public static String DriverNotFound = "3";
	public static String UnhandledException = "4";
	public static String IdentityDataException = "5";
	public static String DuplicateStudentData = "6";
	public static String DBConnectionStringNotFound = "7";
}
