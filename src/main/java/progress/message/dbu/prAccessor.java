/*
 * Looks up message text for this package, loading progress.message.dbu.prBundle on the first
 * getString call and caching it in a static field. Loading tries ResourceBundle.getBundle, then
 * direct instantiation by class name. If both fail, or a lookup throws, the key itself is returned
 * as the text.
 */
package progress.message.dbu;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor
{
static ProgressResources ProResBundle = null;
/**
 * Once set, this flag is never cleared, so every later getString returns its key without another
 * load attempt.
 */
static boolean           loadFailure  = false;

/*
**  Try to load a resource bundle by name, falling back to instantiating the class
*/
public static ProgressResources
getResource( String className )
{
        Object obj = null;

        try
        {
            obj = ResourceBundle.getBundle( className );
        }
        catch( Throwable t )
        {
                try
                {
                        obj = Class.forName( className ).newInstance();
                }
                catch( Exception e )
                {
                        loadFailure = true;
                }
        }
        return( (ProgressResources)obj );
}

public static final String
getString( String key )
{
        if( loadFailure )
            return( key );
        if( ProResBundle == null )
        {
                ProResBundle = getResource("progress.message.dbu.prBundle");
                if( loadFailure )
                    return( key );
        }

        try
        {
                return( ProResBundle.getTranString( key ) );
        }
        catch( Exception e )
        {
                return( key );
        }
}
}
