/*
 * Holds the message table for the database upgrade tool: progress, configuration and error texts,
 * each stored under a string key. prAccessor loads this class by the name
 * progress.message.dbu.prBundle and reads entries by key through getString. Each entry pairs a key
 * with a TranslatableString whose first argument is the text itself. Texts carry numbered
 * placeholders such as {0} and {1}, which callers must supply in that order. The table is static
 * and shared by every instance, so adding a message means adding one key and text pair to it.
 */
package progress.message.dbu;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
double   versionNumber = 1.0;
Locale   theLocale;

/**
 * Returns the shared static array itself, not a copy. A change made to it through this reference
 * would alter the text for every later lookup.
 */
public Object[][]
getContents()
{
    return  contents;
    }

/**
 * Each row is a key followed by its TranslatableString. The STATUS and COMPLETED table messages
 * take a table name, a row count and a time in seconds as {0} to {2}. COMPLETED_TABLE_LOAD_1 takes
 * four values: table, rows read, rows inserted, then time as {3}. Some entries name UpgradeContext
 * or DbUpgrade as the second argument, while the rest leave it empty. STARTING_TABLE_LOAD begins
 * with a newline, so its text prints after a line break.
 */
static final Object[][] contents =
{
  {"STARTING_UPGRADE",			new TranslatableString("Starting database upgrade...","",80.0, "",true)},
  {"STARTING_TABLE_UPGRADE",	new TranslatableString("Starting upgrade of DB table  {0}: rowCount= {1}","",80.0, "",true)},
  {"STARTING_TABLE_LOAD",		new TranslatableString("\nStarting load of DB table  {0}: rowCount= {1}","",80.0, "",true)},
  {"COMPLETED_TABLE_UPGRADE",	new TranslatableString("Completed upgrade of DB table  {0}; updated {1} rows; time(secs)= {2}","",80.0, "",true)},
  {"STATUS_TABLE_UPGRADE",		new TranslatableString("Upgrading DB table  {0}; updated {1} rows; time(secs)= {2}","",80.0, "",true)},
  {"COMPLETED_TABLE_LOAD",		new TranslatableString("Completed load of DB table {0}; inserted {1} rows; time(secs)= {2}","",80.0, "",true)},
  {"COMPLETED_TABLE_LOAD_1",	new TranslatableString("Completed load of DB table {0}; read {1} rows; inserted {2} rows; time(secs)= {3}","",80.0, "",true)},
  {"STATUS_TABLE_LOAD",			new TranslatableString("Loading DB table  {0}; inserted {1} rows; time(secs)= {2}","",80.0, "",true)},
  {"COMPLETED_UPGRADE",			new TranslatableString("Completed database upgrade.","",80.0, "",true)},
  
  {"INVALID_NUMERIC_PROPERTY",	new TranslatableString("Error parsing property value: {0} = {1}","UpgradeContext",80.0, "",true)},
  {"CANT_LOAD_DBPROPS",			new TranslatableString("Cannot load dbproperties file: {0}; {1}","UpgradeContext",80.0, "",true)},
  {"MISSING_DBCONNECT",			new TranslatableString("DBUPGRADE_DB_CONNECT not specified; DBUPGRADE_DB_CONNECT must be specified when DBUPGRADE_IN_PLACE=false","UpgradeContext",80.0, "",true)},
  {"UPGRADE_IN_PLACE",			new TranslatableString("Performing upgrade in place","DbUpgrade",80.0, "",true)},
  
  {"CANT_FIND_CFG",				new TranslatableString("Cannot find .cfg file {0}","UpgradeContext",80.0, "",true)},
  {"DB_FILE_NOT_FOUND",			new TranslatableString("Cannot find db file {0}","UpgradeContext",80.0, "",true)},
  
  {"SRCDB_VENDOR_DB_INFO",		new TranslatableString("Source Database: Vendor Info; Name= {0} Version= {1}","DbUpgrade",80.0, "",true)},
  {"TRGDB_VENDOR_DB_INFO",		new TranslatableString("Target Database: Vendor Info; Name= {0} Version= {1}","DbUpgrade",80.0, "",true)},
  {"SRC_DB_CONNECT",			new TranslatableString("Source Database: {0}","DbUpgrade",80.0, "",true)},
  {"TRG_DB_CONNECT",			new TranslatableString("Target Database: {0}","DbUpgrade",80.0, "",true)},
  
  {"CREATING_TABLES",			new TranslatableString("Creating database tables...","DbUpgrade",80.0, "",true)},
  {"CREATED_TABLES",			new TranslatableString("Created database tables.","DbUpgrade",80.0, "",true)},

  {"CREATING_TABLE",			new TranslatableString("Creating table {0}.","",60.0, "",true)},

  {"CREATING_INDEX",			new TranslatableString("Creating index {0}.","",60.0, "",true)},
  {"INDEX_NOT_REQUIRED",		new TranslatableString("{0} not required for this database instance.","",60.0, "",true)},
  {"CREATING_DBOBJECT",			new TranslatableString("Creating {0}.","",60.0, "",true)},
  {"DB_EXISTS",					new TranslatableString("Cannot create {0}; db exists.","",60.0, "",true)},
  {"LOADED_DBOBJ",				new TranslatableString("Loaded {0} ","",80.0, "",true)},
  {"SETTING_DBVERSION",			new TranslatableString("Setting Db Version ","",80.0, "",true)},


  {"DD_NOT_COPIED_EXTERNAL",  new TranslatableString("Load of Duplicate Detection Data is not necessary; Dup Detection table is in External Db ","",80.0, "",true)},
  {"DD_NOT_ENABLED",          new TranslatableString("Load of Duplicate Detection Data is not necessary; Dup Detection is not enabled","",80.0, "",true)},


  {"UPGRADE_NOT_REQUIRED",	new TranslatableString("Upgrade not necessary; db schema version is correct","",80.0, "",true)},
  {"DB_NOT_EXISTS",			new TranslatableString("Can't upgrade; Db not found","",80.0, "",true)},
};
}
