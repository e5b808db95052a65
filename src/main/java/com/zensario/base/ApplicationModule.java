/*
 * Defines the base class for an application module, identified by its name token and given an
 * order, a license and its own schema file. start registers the module, its schema and its scanned
 * controllers, then calls beforeStart. Only under a Tomcat deployment does it go on to update the
 * schema, call onSchemaLoaded, schedule the module's schedulers and call onStarted, in that order.
 * restore only registers and updates the schema. Subclasses customise the sequence through the
 * empty protected hooks.
 */
package com.zensario.base;

import com.zensario.AppType;
import com.zensario.base.controller.ControllerRegistry;
import com.zensario.base.controller.ControllerScanner;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Token;
import com.zensario.base.license.License;
import com.zensario.base.tool.scheduler.FixtimeSchedulerInstance;
import com.zensario.base.tool.scheduler.IntervalSchedulerInstance;
import com.zensario.base.tool.scheduler.Scheduler;
import com.zensario.base.tool.scheduler.SchedulerManager;
import com.zensario.base.tool.sql.schema.DatabaseSchema;
import com.zensario.base.tool.sql.schema.SchemaUpdater;
import com.zensario.base.tool.sql.schema.SchemaXmlReader;
import com.zensario.util.AppUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Bunch of an application module that can run itself.
 * it can have multiple classes (1+)
 * Each module has a license.
 *
 * What does application module do?
 * - its own schema.
 * - modularized controller pool.
 */
public abstract class ApplicationModule implements Comparable {
	private final Token moduleName;
	private License license;
	/**
	 * Stays 0 when the single-argument constructor is used. Only compareTo reads this value.
	 */
	private int order;
	
	protected ApplicationModule(String name) {
		moduleName = new Token(name);
	}

	protected ApplicationModule(String name, int order) {
		moduleName = new Token(name);
		this.order = order;
	}

	// --------------------------------------------------------------------
	// Module related methods
	// --------------------------------------------------------------------
	public final String getName() {
		return moduleName.getValue();
	}
	public final AppType getAppType() {
		// The name is upper-cased to find the enum constant, so "book_plus" maps to BOOK_PLUS. A
		// name with no matching constant makes valueOf throw IllegalArgumentException.
		return AppType.valueOf(moduleName.getValue().toUpperCase());
	}

	public final License getLicense() {
		return license;
	}
	
	public final void setLicense(License license) {
		this.license = license;
	}

	public Class<?>[] getSupportedClasses() {
		return new Class<?>[] { this.getClass() };
	}
	
	public void start() {
		AppRegistry.registerApp(moduleName.getValue(), this);

		// Register Module's Schema to SchemaRegistry
		SchemaRegistry.getInstance().registerSchema(this);

		// adds controller
		List<String> controllers = new ControllerScanner().listControllers(this);
		try {
			for (String controller : controllers) {
				// A controller class that cannot be loaded aborts start with a RuntimeException.
				// Any controllers registered before it stay registered, and the hooks and schema
				// update do not run.
				ControllerRegistry.registerController((Class) Class.forName(controller));
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}

		beforeStart();

		//Before loading the application, run the schema updater
		//to update or create new schema
		if(AppUtils.isTomcatDeployment()){
			SchemaUpdater updator = new SchemaUpdater();
			updator.updateSchema(this);
			
			//use onSchemaLoaded Method to start process that requires data update.
			onSchemaLoaded();

			//Starts scheduler
			SchedulerManager manager = SchedulerManager.getInstance();
		    // Only fixed-time and interval instances are scheduled. Any other Scheduler returned
		    // by the hook is skipped without notice.
		    for (Scheduler scheduler : getSchedulers()) {
		      if(scheduler instanceof FixtimeSchedulerInstance) {
		         manager.schedule((FixtimeSchedulerInstance)scheduler);
		      }
		      else if(scheduler instanceof IntervalSchedulerInstance) {
		         manager.schedule((IntervalSchedulerInstance)scheduler);
		      }
		    }
			
			//do the onStart to enable process NOT requires data update.
			onStarted();
		}
	}

	/**
	 * Unlike start, this registers no app or controllers, calls no hooks and starts no schedulers,
	 * and it runs whatever the deployment type.
	 */
	public final void restore(){
		SchemaRegistry.getInstance().registerSchema(this);
		SchemaUpdater updator = new SchemaUpdater();
		updator.updateSchema(this);
	}	
	
	protected void beforeStart() {}
	protected void onSchemaLoaded() {}
	protected List<Scheduler> getSchedulers() { return Collections.emptyList(); }
	protected void onStarted() {}

	public final DatabaseSchema loadSchema() {
		DatabaseSchema rawSchema = new DatabaseSchema();
		InputStream is;
		if((is = getSchemaStream())!=null) {
			rawSchema.addTables(new SchemaXmlReader().parseTables(is));
		} else {
			// A missing schema resource is treated as fatal; there is no empty schema to fall back
			// on.
			throw new RuntimeException(this.getClass().getSimpleName() + "' schema file is not correct.");
		}
		return rawSchema;
	}
	
	public final InputStream getSchemaStream() {
		// The resource name is relative, so it is resolved against the package of the runtime
		// subclass. A module named "base" therefore reads base_schema.xml next to that subclass.
		return getClass().getResourceAsStream(moduleName.getValue() + "_schema.xml");
	}
	
	
	public final boolean isNonBase() {
		return !"base".equals(moduleName.getValue());
	}
	
	public void onReload() { /* DO NOTHING */ }

	// --------------------------------------------------------------------
	// Comparable Implementation
	// --------------------------------------------------------------------
	public int getPriority() { return 0; }
	
	/**
	 * Sorts by descending order: with this at 5 and the other at 2 the result is 2 - 5 = -3, so
	 * this module comes first. getPriority plays no part, and passing a non-module throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object obj) {
		ApplicationModule b = (ApplicationModule) obj;
		ApplicationModule a = this;
		return b.order - a.order;
	}
}
