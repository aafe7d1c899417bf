/*
 * Keeps a process-wide table of map specs keyed by name, filled by reboot with three built-in
 * world maps. reboot must run before any other method, because all of them read g_specs. Lookups
 * go by name, or by id through a linear scan.
 */
package lorlalor.route;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class MapSpecs 
{   
    private static Hashtable g_specs;
    
    public static void reboot()
    {
        // The table is built locally and published only at the end, so entries added before an
        // exception are kept, and each reboot drops specs added since the last one.
        Hashtable specs = new Hashtable();
        try
        {
            specs.put("Physical World",
                    new MapSpec("phys", "Physical World",
                            new File(route.getRoute().getMapDir(),"physworld.jpg").toString(),true, 
                            -90,90,-180,180,
                            new double[] {.2, .29, .45, .67, 1.0}, null, new MapPointsRules(), true));
            // Both political maps use one vector file and differ only in zoom steps, and MapImage
            // recognises the blue one by its name.
            specs.put("Political World",
                    new MapSpec("pol","Political World",
                            new File(route.getRoute().getMapDir(),"world.vrm").toString(), true, 
                            -90,90,-180,180,
                            new double[] {.018, .036, .06324555320336758, .2}, null, new MapPointsRules(), true));
            specs.put("Blue Political World",
                    new MapSpec("bpol","Blue Political World",
                            new File(route.getRoute().getMapDir(),"world.vrm").toString(), true, 
                            -90,90,-180,180,
                            new double[] {.018, .036, .06324555320336758, .2, .6324555320336758, 2}, null, new MapPointsRules(), true));
            
        }
        catch (Exception e)
        {
            System.out.println("MapSpecs Init Exception");
            e.printStackTrace();
        }
        g_specs = specs;
    }
    
    public static void addSpec(MapSpec newSpec)
    {
        // A spec with the same name replaces the earlier one.
        g_specs.put(newSpec.name, newSpec);
        save();
    }
    
    public static void removeSpec(String name)
    {
        g_specs.remove(name);
        save();
    }
        
    private static void save()
    {
    }
    
    public static MapSpec getMapSpec(String name)
    {
        return (MapSpec)g_specs.get(name);
    }    
    
    public static MapSpec getMapSpecFromId(String idThe)
    {
        // Hashtable enumeration order is unspecified, so when two specs share an id either may be
        // returned, and idThe must not be null.
        Enumeration enumSpecs = g_specs.elements();
        MapSpec d;
        while (enumSpecs.hasMoreElements())
        {
            d = (MapSpec)enumSpecs.nextElement();
            if (idThe.equals(d.id))
                return d;
        }
        return null;
    }
    
    public static Enumeration getMapSpecs()
    {
        // Returns the names, which getMapSpec accepts as keys.
        return g_specs.keys();
    }

}
