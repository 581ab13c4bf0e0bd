/*
 * Runs a Persister against a Cache database over JDBC, configured by PersisterProperties built
 * from a Properties object. main reads the -f or -fd option and loads that file, or falls back to
 * system properties when the file cannot be parsed. It then builds a SchemaBuilder, opens a
 * connection with getDB and calls run. run builds a SchemaBuilderConfigurator, applies excludes,
 * access defaults and the ORM mode, and persists. When the configured generation type is nonzero,
 * it also generates Java projections. The getRunPersister methods hand out one shared static
 * instance.
 */
package com.privitec.tools;

import com.selberix.objects.CacheException;
import com.privitec.tools.objects.Persister;
import com.privitec.tools.objects.SchemaBuilderConfigurator;
import com.privitec.tools.objects.common.Messages;
import com.privitec.tools.objects.common.PersisterProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Runs the persister tool against a Cache database.
 */
public class SchemaBuilder {
	private Connection mCon;
    /**
     * The shared instance handed out by both getRunPersister methods; once it is set, later calls
     * return it and ignore their arguments.
     */
    private static SchemaBuilder mSchemaBuilder;
    PersisterProperties mPersisterProperties;
	private String mOrmProvider;
	
	private static final String GENERATING_JAVA_PROJECTION_WITH_GENERATION_TYPE
		= Messages.getString("SchemaBuilder.GENERATION"); //$NON-NLS-1$

	private static final String IN_DIR
		= Messages.getString("SchemaBuilder.IN_DIR"); //$NON-NLS-1$
    private static final String WORD_SEP = " "; //$NON-NLS-1$

	private static final String FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS
		= Messages.getString("SchemaBuilder.FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS"); //$NON-NLS-1$
    public static final String CONFIG_FILE_NAME
		= Messages.getString("SchemaBuilderWizard.RUN_PERSISTER_WIZARD_PROPERTIES"); //$NON-NLS-1$
    
    public PersisterProperties getPersisterProperties() {
        return mPersisterProperties;
    }

    public static SchemaBuilder getRunPersister(Properties properties)
    {
        if (mSchemaBuilder==null)
        {
            mSchemaBuilder = new SchemaBuilder(properties);
        }
        return mSchemaBuilder;
    }
    
    public SchemaBuilder(Properties properties) {
        mPersisterProperties = new PersisterProperties(properties);        
    }
    
    public SchemaBuilder(Properties properties,String password) {
        mPersisterProperties = new PersisterProperties(properties,password);        
    }
    
    public static SchemaBuilder getRunPersister(Properties suppliedProperties,String password)
    {
        // prop is the caller's own object, so the password property is written into it even when
        // the shared instance already exists.
        Properties prop = suppliedProperties;
        prop.setProperty("password", password);
        
        if (mSchemaBuilder==null)
        {   
            mSchemaBuilder = new SchemaBuilder(prop);
            // Runtime switches are applied only when the instance is first created here; the
            // single-argument getRunPersister never applies them.
            mSchemaBuilder.getPersisterProperties().setRunTimeSwitches(prop);
        }
        return mSchemaBuilder;
    }
    
	/**
	 * Accepts -f followed by a path, or -fd for the default config name, and a later option
	 * overrides an earlier one. Any other argument raises IllegalArgumentException, which the
	 * outer catch reports before exiting with status 1.
	 */
	public static void main(String[] args)
	{
		String fileName = null;
        boolean fileExists = false;
        Properties properties = null;
     
        try
        {            
		    for (int i = 0; i < args.length; ++i)
		    {
			    if (args[i].equals("-f")) //$NON-NLS-1$
			    {
    				    // The index is advanced past the path; if -f is the last argument, the
    				    // array access throws and the outer catch handles it.
    				    fileName = args[++i];
			    }
                // default file name
			    else if (args[i].equals("-fd")) //$NON-NLS-1$
			    {
    				    fileName = CONFIG_FILE_NAME;
			    }
			    else
			    {
    				    throw new IllegalArgumentException("Unknown option: " + args[i]); //$NON-NLS-1$
			    }
	        }
           
                
            if ( fileName != null )
            {
                FileInputStream fileInputStream = null;
    		    File configFile = null;
                boolean createdFileInputStream = false;
                try
                {
                    configFile = new File(fileName);
                    fileInputStream = new FileInputStream(configFile);
                    createdFileInputStream = true;
                }
                catch (IOException ioe)
                {
                    System.out.println(FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS + fileName);
                    ioe.printStackTrace();
	                // A missing or unopenable file aborts the run instead of falling back to
	                // system properties.
	                throw new Exception(FILE_DOES_NOT_EXIST_WHERE_FILE_NAME_IS + fileName);
                }

		        if (createdFileInputStream) 
                {
                    fileExists = true;
			        properties = new Properties();
				    try
                    {
					    properties.load(fileInputStream);
                    }
				    catch (IOException e)
                    {
                        // A file that opens but fails to load is treated as absent, so the
                        // system-property fallback below is used.
                        fileExists = false;
                    }
                    finally
                    {
                        fileInputStream.close();
                    }
                }
            }
        
                // Both branches create a new instance rather than using the shared one from
                // getRunPersister.
                SchemaBuilder schemaBuilder = null;
                if ( fileExists )
                {
                    schemaBuilder = new SchemaBuilder(properties);  
                    schemaBuilder.getPersisterProperties().setRunTimeSwitches(properties);
                }
                else
                {
                    // no readable config file: fall back to system properties
                    schemaBuilder = new SchemaBuilder(System.getProperties());
                    schemaBuilder.getPersisterProperties().setRunTimeSwitches(System.getProperties());
                }
                                        
                
                int generationIndex = schemaBuilder.mPersisterProperties.getGenerationType();
                // No tables are selected, and the configured generation type is passed as a
                // string.
                schemaBuilder.run(schemaBuilder.getDB(), null,
                          new Integer(generationIndex).toString(), System.out);       
        }
        catch( Exception e)
        {
             System.out.println(e.getMessage());
             e.printStackTrace();
             System.exit(1);
        }

}
    
	/**
	 * Opens a JDBC connection to the configured Cache namespace.
	 */
	public Connection getDB() throws ClassNotFoundException, SQLException {
        String prefix = "jdbc:Cache://"; //$NON-NLS-1$

		// Loading the driver class lets DriverManager find a driver for the jdbc:Cache URL.
		Class.forName("com.selberix.jdbc.CacheDriver"); //$NON-NLS-1$

        StringBuffer driverStr = new StringBuffer();
        
		driverStr.append(prefix);
        driverStr.append(mPersisterProperties.getHost());
		driverStr.append(":").append(mPersisterProperties.getPort()); //$NON-NLS-1$
		driverStr.append("/").append(mPersisterProperties.getNameSpace()); //$NON-NLS-1$
		
		String logFile = ""; //$NON-NLS-1$
		if (!mPersisterProperties.getLogFile().equals("")) { //$NON-NLS-1$
			logFile = "/" + mPersisterProperties.getLogFile(); //$NON-NLS-1$
		}
		
        // The connection is kept in mCon as well as returned, and each call opens a new one.
        mCon = DriverManager.getConnection(
                driverStr.append(logFile).toString(),            
                mPersisterProperties.getProperties());
        
        return mCon;
	}

    public void run(String[] options) throws ClassNotFoundException, SQLException, CacheException, IOException, Exception {
        // Progress and the generation message go to standard output; the connection is closed after
        // the run.
        try (Connection connection = getDB()) {
            // options is passed on as the selected-table array.
            run(connection, options, "0", System.out);
        }
    }
    
    public void run(Connection connection, Object[] selectedTables, 
                    String generationType,
                    PrintStream printStream) throws Exception {
        // Null jars and jar types make run configure from the include and classpath properties.
        run(connection,selectedTables,generationType,printStream,null,null);
    }
    
	/**
	 * Runs the persister tool
	 */
	public void run(Connection connection, Object[] selectedTables, 
                    String generationType, 
                    PrintStream printStream, 
                    URL[] jars,
                    String[] jarTypes) throws Exception {
		mOrmProvider = mPersisterProperties.getOrmProvider();
		SchemaBuilderConfigurator config;
        String classpath = mPersisterProperties.getClassPath();
        // Only jarTypes decides the branch; when it is set, the configurator is built from jars
        // and the include and classpath properties are not used.
        if(jarTypes == null )
            config = new SchemaBuilderConfigurator(mPersisterProperties.getInclude(),
                                                    classpath);
        else
            config = new SchemaBuilderConfigurator(jars,jarTypes);
        
		config.setJavaSourceDir(mPersisterProperties.getProjectionDirectory());
		// Exclude entries may be separated by tabs, newlines, returns, spaces or commas, and empty
		// tokens are skipped; "A, B\tC" adds A, B and C.
		StringTokenizer tokenizer = new StringTokenizer(mPersisterProperties.getExclude(), "\t\n\r ,"); //$NON-NLS-1$
		while (tokenizer.hasMoreTokens())
        {
			config.addExcludeString(tokenizer.nextToken());
	    }
		// The textual defaults from the properties are converted to the configurator's int codes
		// before being set.
		int accessLevel = SchemaBuilderConfigurator.calcDefaultAccessLevel(mPersisterProperties.getDefaultAccessLevel());
		int accessType = SchemaBuilderConfigurator.calcDefaultAccessType(mPersisterProperties.getDefaultAccessType());
		config.setDefaultAccessLevel(accessLevel);
		config.setDefaultAccessType(accessType);
		Persister persister = new Persister(config, connection);

		// Any provider value other than annotations or hibernate, default included, leaves the
		// persister in its default mode.
		if (mOrmProvider.equals("annotations")) //$NON-NLS-1$
        {
			persister.useAnnotations();
		}
        else if (mOrmProvider.equals("hibernate")) //$NON-NLS-1$
        {
			persister.useHibernateXMLDescriptors();
		}
        else if (mOrmProvider.equals("default")) //$NON-NLS-1$
        {;}

		// Output and merge are configured before persist runs, so they apply to it.
		persister.setOutput(printStream);
        
        persister.setDoMerge(getPersisterProperties().getDoMerge());
		persister.persist();

        // The generation type here is read from the properties, not from the generationType
        // argument.
        int intGenerationType = getPersisterProperties().getGenerationType();
        
        // 0 means no Java projection is generated
        if (intGenerationType != 0) {
			printStream.println(GENERATING_JAVA_PROJECTION_WITH_GENERATION_TYPE + 
                                intGenerationType + WORD_SEP + IN_DIR + WORD_SEP +
                                config.getJavaSourceDir());
			// For example, type 2 prints the generation message with 2 and the source directory,
			// then generates projections of type 2.
			persister.generateStandardJavaProjections( new Integer(intGenerationType).toString());
		}
    }
    
}
