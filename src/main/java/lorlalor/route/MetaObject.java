/*
 * Holds one record's type (default -1), colour components, three data values and font name, and
 * toString prints one tab-separated label and value per line followed by a blank line.
 */
package lorlalor.route;

public class MetaObject
{
    int type = -1;
    int red;
    int green;
    int blue;
    int data1;
    int data2;
    int data3;
    
    String fontname;

    public String toString()
    {
        return new StringBuilder().append("Type : \t ").append(type).append("\n").append("Red : \t ").append(red).append("\n").append("Green : \t ").append(green).append("\n").append("Blue : \t ").append(blue).append("\n").append("Font : \t ").append(fontname).append("\n").append("Data1 : \t ").append(data1).append("\n").append("Data2 : \t ").append(data2).append("\n").append("Data3 : \t ").append(data3).append("\n").append("\n").toString();
    }
}
