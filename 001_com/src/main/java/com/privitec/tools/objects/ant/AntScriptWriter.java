/*
 * Writes an Ant build file as plain text. The constructor opens the output file, and
 * writeProjectFileHeader must come first because it stores the project name that every derived id
 * uses. The path, setup, connection and class targets define the ids that the buildschema,
 * killExtent, deleteSchema and populate targets refer to and depend on. closeProject ends the
 * project element and closes the stream. Values are written exactly as given, so callers must pass
 * text that is already valid inside an XML attribute.
 */
package com.privitec.tools.objects.ant;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.util.FileUtils;

public class AntScriptWriter
{
  private PrintStream mOut;
  private String mProjectName;

  /**
   * FileOutputStream creates the file or truncates an existing one, and throws
   * FileNotFoundException when it cannot be opened.
   */
  public AntScriptWriter(String outputFileName) throws FileNotFoundException
  {
    mOut = new PrintStream(new FileOutputStream(outputFileName));
  }

  /**
   * Until this runs, the project name is null and the derived ids read null_classpath and so on.
   */
  public void writeProjectFileHeader(String projectName)
  {
    mOut.println("<?xml version=\"1.0\"?>");
    mOut.println("<project name = \"" + projectName + "\">");
    mProjectName = projectName;
    mOut.println("");
  }

  /**
   * Defines the cachedbjar path that the setup target's typedef loads from, so one of the two
   * overloads must be called for setup to work.
   */
  public void writeCacheDBPath(String cacheDbJar)
  {
    mOut.println("    <path id = \"cachedbjar\">");
    mOut.println("        <pathelement path=\"" + cacheDbJar + "\"/>");
    mOut.println("    </path>");
    mOut.println("");
  }

  public void writeCacheDBPath(String[] cacheDbJar)
  {
    mOut.println("    <path id = \"cachedbjar\">");
    for (int i = 0; i < cacheDbJar.length; i += 1)
      mOut.println("        <pathelement path=\"" + cacheDbJar[i] + "\"/>");
    mOut.println("    </path>");
    mOut.println("");
  }

  public void writeProjectOutPath(String projectOutPath)
  {
    mOut.println("    <path id = \"" + getProjectOutPathId() + "\">");
    mOut.println("        <pathelement path=\"" + projectOutPath + "\"/>");
    mOut.println("    </path>");
    mOut.println("");
  }

  /**
   * Writes one pathelement per URL under the same id as the String overload.
   */
  public void writeProjectOutPath(URL[] projectOutPath)
  {
    mOut.println("    <path id = \"" + getProjectOutPathId() + "\">");
    // Each file URL is written as the plain path it names, so file:/my%20dir/ becomes /my dir/.
    for (int i = 0; i < projectOutPath.length; i += 1)
      mOut.println("        <pathelement path=\"" + FileUtils.getFileUtils().fromURI(projectOutPath[i].toString()) + "\"/>");
    mOut.println("    </path>");
    mOut.println("");
  }

  /**
   * The typedef makes the connection, classes and schema task elements known to Ant, which is why
   * every action target depends on setup.
   */
  public void writeSetupTarget()
  {
    mOut.println("    <target name=\"setup\">");
    mOut.println("        <typedef resource=\"com/privitec/tools/ant.properties\">");
    mOut.println("            <classpath refid=\"cachedbjar\"/>");
    mOut.println("        </typedef>");
    mOut.println("    </target>");
    mOut.println("");
  }

  /**
   * The logfile attribute is left out when logfile is null, while the other values are always
   * written, even when null.
   */
  public void writeConnectionTarget(String host, String port, String namespace, String user, String password, String logfile)
  {
    mOut.println("    <target name=\"setconnection\" >");
    mOut.print("        <connection id=\"" + getConnectionId() + "\"");
    mOut.println(" host=\"" + host + "\" namespace=\"" + namespace + "\" port=\"" + port + "\"");
    mOut.print("              ");
    mOut.print("user=\"" + user + "\" password=\"" + password + "\"");
    if(logfile != null)
      mOut.print(" logfile=\"" + logfile + "\""); 
   mOut.println("/>");
    mOut.println("    </target>");
    mOut.println("");
  }

  /**
   * Each list element is written through string concatenation, so its toString supplies the class
   * name. The classes element loads classes through the project output path.
   */
  public void writeClasses(List classes)
  {
    mOut.println("    <target name=\"setclasses\" >");
    mOut.println("        <classes id=\"" + getClassesId() + "\" classpathref=\"" + getProjectOutPathId()+ "\">");
     Iterator it = classes.iterator();
    while (it.hasNext())
    {
        Object className = it.next();
        mOut.println("            <class name=\"" + className +"\"/>");
    }  
    mOut.println("        </classes>");
    mOut.println("    </target>");
    mOut.println("");
  }

  /**
   * annotations takes precedence over hibernate when both are true. If neither is true, no
   * metadata attribute is written and the options element keeps its default.
   */
  public void writeBuildSchemaTarget(boolean merge, boolean hibernate, boolean annotations, String exclude, String accessType, String accessLevel)
  {
    // The depends list makes Ant run setup, setclasses and setconnection first, so the referenced
    // ids exist when this target runs.
    mOut.println("    <target name=\"buildschema\"  description = \"Build Database Schema\"");
    mOut.println("            depends=\"setup,setclasses,setconnection\">");
    mOut.println("        <schemabuilder merge=\"" + merge + "\" >");
    mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
    mOut.print("            <introspectionoptions");
    if(annotations)
      mOut.print(" metadata=\"annotations\"");
    else if(hibernate)
      mOut.print(" metadata=\"hibernate\"");
    // Each null argument is left out, so the matching option keeps its default value.
    if(exclude != null)
      mOut.print(" exclude=\"" + exclude + "\"");
    if(accessType != null)
      mOut.print(" defaultAccessType=\"" + accessType + "\"");
    if(accessLevel != null)
      mOut.print(" defaultAccessLevel=\"" + accessLevel + "\"");
    mOut.println("/>");
    mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
    mOut.println("        </schemabuilder>");
    mOut.println("    </target>");
    mOut.println("");
  }

  public void writeKillExtentTarget()
  {
    mOut.println("    <target name=\"killExtent\"  description = \"Kill Database Extent\"");
    mOut.println("            depends=\"setup,setclasses,setconnection\">");
    mOut.println("        <killextent>");
    mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
    mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
    mOut.println("        </killextent>");
    mOut.println("    </target>");
    mOut.println("");
  }

  public void writeDeleteSchemaTarget()
  {
    mOut.println("    <target name=\"deleteSchema\"  description = \"Delete Database Schema\"");
    mOut.println("            depends=\"setup,setclasses,setconnection\">");
    mOut.println("        <delete>");
    mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
    mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
    mOut.println("        </delete>");
    mOut.println("    </target>");
    mOut.println("");
  }

  /**
   * Passing -1 for both values makes the overload write a populate element with no attributes.
   */
  public void writePopulateTarget() {
    writePopulateTarget(-1, -1);
  }
  
  public void writePopulateTarget(int numRootInstances, int correlationFactor)
  {
    mOut.println("    <target name=\"populate\"  description = \"Populate Database Schema\"");
    mOut.println("            depends=\"setup,setclasses,setconnection\">");
    // Both numbers must be positive to be written; for example, (100, 0) produces a plain populate
    // element.
    if(numRootInstances > 0 && correlationFactor > 0) 
      mOut.println("        <populate numRootInstances = \"" + numRootInstances + "\" correlationFactor = \"" + correlationFactor + "\">");
    else
      mOut.println("        <populate>");
    mOut.println("            <connection refid=\"" + getConnectionId() + "\"/>");
    mOut.println("            <classes refid=\"" + getClassesId() + "\"/>");
    mOut.println("        </populate>");
    mOut.println("    </target>");
    mOut.println("");
  }

  /**
   * Must be called last: it closes the root element and the stream, and nothing reaches the file
   * after this.
   */
  public void closeProject()
  {
    mOut.println("</project>");
    mOut.close();
  }

  /**
   * For a project named demo, the three ids are demo_classpath, demo_connection and demo_classes.
   */
  private String getProjectOutPathId()
  {
    return mProjectName + "_classpath";
  }

  private String getConnectionId()
  {
    return mProjectName + "_connection";
  }

  private String getClassesId()
  {
    return mProjectName + "_classes";
  }
}
