/*
 * Builds one process-wide holder of shared services from a Context and hands the same objects to
 * every caller. The static initialize() creates the single instance under the class lock. The
 * private constructor builds stores, clients, worker pools and metrics collectors in an order
 * where each dependency exists before the object that takes it. getInstance() returns the instance
 * or throws if initialize() has not run. Apart from createGLView, the create methods construct
 * nothing and return a field built once in the constructor, so callers share the renderer,
 * databases and pools; only the active activity and visibility flag change after construction.
 */
package com.amazon.photos;

import android.app.Activity;
import android.content.Context;

import com.amazon.photos.device.DeviceStateManager;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.GLView;
import com.amazon.photos.display.PreloadHelper;
import com.amazon.photos.display.gl.GLRenderer;
import com.amazon.photos.display.gl.ResourceLoader;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.views.ToastMaster;
import com.amazon.photos.launcher.CMSClient;
import com.amazon.photos.launcher.CMSSync;
import com.amazon.photos.layout.LayoutFactory;
import com.amazon.photos.local.LocalMetadataDB;
import com.amazon.photos.log.TrapzLogger;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.metadata.MetadataDBImpl;
import com.amazon.photos.metrics.AggregatedMetricsCollector;
import com.amazon.photos.metrics.DCPMetricsCollector;
import com.amazon.photos.metrics.MetricsCollector;
import com.amazon.photos.metrics.StateChangeMetricsCollector;
import com.amazon.photos.operations.AddToFavouriteOperation;
import com.amazon.photos.operations.DeleteOperation;
import com.amazon.photos.operations.DownloadOperation;
import com.amazon.photos.operations.OperationRegistry;
import com.amazon.photos.operations.RenameOperation;
import com.amazon.photos.operations.WorkerPool;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.CloudDriveImageStore;
import com.amazon.photos.provider.ContentManager;
import com.amazon.photos.provider.DeviceImageStore;
import com.amazon.photos.provider.HttpImageStore;
import com.amazon.photos.provider.InternalDiskImageStore;
import com.amazon.photos.provider.SharedImageStore;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.SennaHttpClient;
import com.amazon.photos.utils.ConfigDB;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Container for long-lived objects whose sole consumer is a given Activity.  The scope of these objects uses a field (the singleton instance) to maintain access to them rather than relying on external coordination like passing them through {@link android.content.Intent Intent} and {@link android.os.Bundle Bundle} objects.
 */
@DefaultAnnotation(NonNull.class)
public class GlobalScope extends ContextScope
{
    /** The content manager for fetching a photo's local or cloud file data. */
    private final ContentManager contentManager;

    /** The activated or current activity that uses this container. */
    @CheckForNull
    private Activity activeActivity;
    /**
     * Defaults to false until setActivityVisible is called; this class only stores it and never
     * reads it itself.
     */
    private boolean  activityVisible;

    /**
     * Stays null until initialize() runs; it is read and written only inside the two synchronized
     * static methods, so both go through the same class lock.
     */
    @CheckForNull
    private static GlobalScope instance = null;

    private final GLRenderer glRenderer;

    private final StateManager stateManager;

    private final TrapzLogger trapzLogger;

    private final DeviceStateManager deviceStateManager;

    /**
     * Two separate metadata stores, one for cloud data and one for local data; createMetadataDB
     * picks between them by DataSource.
     */
    private final MetadataDBImpl cloudMetadataDb;
    private final LocalMetadataDB localMetadataDB;

    private final CMSClient cmsClient;

    private final OperationRegistry operationRegistry;

    private final CloudDriveImageStore cloudDrivePhotoStore;

    private final ConfigDB configDB;

    private final SennaClient sennaClient;

    /**
     * Downloads and bitmap work get separate pool instances, so work queued on one pool is kept
     * apart from the other.
     */
    private final WorkerPool downloadOperationWorkerPool;

    private final WorkerPool bitmapWorkerPool;

    @NonNull
    private final SharedImageStore sharedImageStore;

    @NonNull
    private final HttpImageStore httpImageStore;

    private final DeviceImageStore deviceImageStore;

    private final InternalDiskImageStore internalPhotoStore;

    private final ToastMaster toastMaster;

    private final BitmapHelper bitmapHelper;

    private final Metrics metrics;

    private final MetricsCollector metricsCollector;

    private final AggregatedMetricsCollector aggregatedMetricsCollector;

    private final StateChangeMetricsCollector stateChangeMetricsCollector;

    public final Debug                  debug;

    private final PreloadHelper preloadHelper;

    private GlobalScope(@NonNull final Context context)
    {
        super(context);

        // Built first because the Senna client and the cloud drive store both take it as a
        // constructor argument.
        deviceStateManager = new DeviceStateManager(context);

        sennaClient = new SennaHttpClient(context, deviceStateManager);

        cloudMetadataDb = new MetadataDBImpl(context);

        localMetadataDB = new LocalMetadataDB(context);

        // Built before the cloud, HTTP, device and content stores, each of which receives this
        // same instance.
        internalPhotoStore = new InternalDiskImageStore(context, null);

        this.cloudDrivePhotoStore = new CloudDriveImageStore(context, sennaClient, internalPhotoStore, deviceStateManager);

        this.httpImageStore = new HttpImageStore(context, internalPhotoStore);

        this.deviceImageStore = new DeviceImageStore(context, internalPhotoStore);

        // Wraps the cloud, HTTP and internal stores; the device and shared stores are not passed
        // in and are reached only through their own create methods.
        this.contentManager = new ContentManager(context, cloudDrivePhotoStore, httpImageStore, internalPhotoStore);

        this.sharedImageStore = new SharedImageStore(context);

        glRenderer = new GLRenderer();

        trapzLogger = new TrapzLogger();

        downloadOperationWorkerPool = new WorkerPool();

        bitmapWorkerPool = new WorkerPool();

        cmsClient = new CMSClient(context);

        operationRegistry = new OperationRegistry();

        // All four operations get the same Context and are registered in one call, before anything
        // can look them up.
        operationRegistry.setOperations(
                new RenameOperation(context),
                new DeleteOperation(context),
                new DownloadOperation(context),
                new AddToFavouriteOperation(context));

        configDB = new ConfigDB(context);

        // Static setup of the resource loader, run once per instance construction, and so only on
        // the first initialize() call.
        ResourceLoader.initialize(context);

        bitmapHelper = new BitmapHelper();

        metrics = new Metrics();

        metricsCollector = new DCPMetricsCollector(context);

        aggregatedMetricsCollector = new AggregatedMetricsCollector(context);

        stateChangeMetricsCollector = new StateChangeMetricsCollector();

        debug = new Debug();

        LayoutFactory layoutFactory = new LayoutFactory();

        // Needs the renderer built above; the layout factory is local and not kept as a field.
        stateManager = new StateManager(glRenderer, layoutFactory);

        toastMaster = new ToastMaster(context);

        preloadHelper = new PreloadHelper();

        // Links the preload helper to the renderer after both exist.
        glRenderer.setPreloadHelper(preloadHelper);

        // Observers are registered last, once stateManager is fully built; the CMSSync singleton
        // observes the same cloud database.
        cloudMetadataDb.registerObserver(stateManager);
        cloudMetadataDb.registerObserver(CMSSync.getInstance());
    }

    public void setActiveActivity(Activity activity)
    {
        this.activeActivity = activity;
    }

    /**
     * Finishes the active activity, if any, and forgets it
     */
    public void destroyActiveActivity()
    {
        // The null check makes a second call, or a call with no activity set, do nothing; clearing
        // the field prevents finishing the same activity twice.
        if (activeActivity != null) {
            activeActivity.finish();
            activeActivity = null;
        }
    }

    @NonNull
    public GLRenderer createRenderer()
    {
        // Despite the name, every call returns the one renderer made in the constructor.
        return glRenderer;
    }

    @NonNull
    public StateManager createStateManager() {
        return stateManager;
    }

    /**
     * Creates a GLView for the given scope using the shared GL renderer
     */
    @NonNull
    public GLView createGLView(@NonNull final ContextScope scope)
    {
        // Unlike the other create methods, this makes a new view on each call, though every view
        // draws with the one shared renderer.
        return new GLView(scope.createContext(), glRenderer);
    }

    @NonNull
    public MetadataDB createMetadataDB(DataSource dataSource) {
        // Any value other than CLOUD, null included, selects the local database, since == on the
        // enum cannot throw.
        return DataSource.CLOUD == dataSource ? createCloudMetadataDB() : createLocalMetadataDB();
    }

    public MetadataDBImpl createCloudMetadataDB() {
        return cloudMetadataDb;
    }

    public LocalMetadataDB createLocalMetadataDB() {
        return localMetadataDB;
    }

    @NonNull
    public ContentManager createContentManager() { return contentManager; }

    @NonNull
    public CMSClient createCMSClient() { return cmsClient; }

    @NonNull
    public ConfigDB createConfigDB() { return configDB; }

    @NonNull
    public WorkerPool createBitmapWorkerPool() { return bitmapWorkerPool; }

    @NonNull
    public WorkerPool createDownloadOperationWorkerPool() { return downloadOperationWorkerPool; }

    @NonNull
    public DeviceStateManager createDeviceStateManager() { return deviceStateManager; }

    @NonNull
    public OperationRegistry createOperationRegistry() { return operationRegistry; }

    @NonNull
    public SennaClient createSennaClient() { return sennaClient; }

    public void setActivityVisible(boolean activityVisible) { this.activityVisible = activityVisible; }

    public boolean isActivityVisible() { return activityVisible; }

    @NonNull
    public TrapzLogger createTrapzLogger()
    {
        return trapzLogger;
    }

    @NonNull
    public SharedImageStore createSharedImageStore()
    {
        return sharedImageStore;
    }

    @NonNull
    public CloudDriveImageStore createCloudDriveImageStore() { return cloudDrivePhotoStore; }

    /**
     * Returns the shared Metrics object used to collect different Metrics
     */
    @NonNull
    public Metrics createMetrics()
    {
        return metrics;
    }

    public BitmapHelper createBitmapHelper() { return bitmapHelper; }

    @NonNull
    public InternalDiskImageStore createInternalDiskImageStore() { return internalPhotoStore; }

    public ToastMaster createToastMaster() { return toastMaster; }


    /**
     * Initializes a privileged {@code GlobalScope} instance.
     * @see #getInstance()
     */
    public synchronized static void initialize(@NonNull Context context) {

        // Only the first call builds the scope; later calls, even with a different Context, change
        // nothing.
        if (GlobalScope.instance == null) {
            GlobalScope.instance = new GlobalScope(context);
            // The collector is initialized only after the constructor finishes, and still under
            // the lock, so getInstance() cannot return the instance before this runs.
            GlobalScope.instance.stateChangeMetricsCollector.initialize();
        }
    }

    /**
     * Access the {@link #instance} object once {@link #initialize(Context) initializing} the scope.
     */
    public synchronized static GlobalScope getInstance() {
        if (GlobalScope.instance != null) {
            return GlobalScope.instance;
        }
        else {
            // Thrown as an Error rather than an Exception, so catch blocks for Exception will not
            // catch it.
            throw new ExceptionInInitializerError("GlobalScope has not been initialized yet. ");
        }
    }

    @NonNull
    public MetricsCollector createMetricsCollector() {
        return metricsCollector;
    }

    public AggregatedMetricsCollector createAggregatedMetricsCollector() {
        return aggregatedMetricsCollector;
    }

    public StateChangeMetricsCollector createStateChangeMetricsCollector() {
        return stateChangeMetricsCollector;
    }

    @NonNull
    public PreloadHelper createPreloadHelper() {
        return preloadHelper;
    }

    public DeviceImageStore createDeviceImageStore() {
        return deviceImageStore;
    }
}
