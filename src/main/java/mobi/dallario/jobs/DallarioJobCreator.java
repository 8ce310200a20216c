package mobi.dallario.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Makes the jobs scheduled through JobManager, by tag. The app schedules no job by tag, so there
 * is none to make: every tag gives null, which JobManager takes as an unknown job.
 */
public class DallarioJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        return null;
    }
}
