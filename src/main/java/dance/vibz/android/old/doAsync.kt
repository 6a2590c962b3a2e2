/*
 * Runs a lambda once on AsyncTask's background thread after execute(), with no result.
 */
package dance.vibz.android.old

import android.os.AsyncTask

class doAsync(val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg params: Void?): Void? {
        handler()
        return null
    }
}
