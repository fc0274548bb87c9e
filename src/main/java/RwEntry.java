/**
 * Holds the settings for one entry: its name, an optional description, a same-row flag, whether a
 * value is required, an optional default and one of the three RW_TYPE_ kinds. The constructors
 * differ only in which of these they take. All but the entryType constructor use the text kind.
 * Without an isMandatory argument the entry is mandatory, except with the entryType constructor,
 * which makes it optional.
 */
class RwEntry {
    final static int RW_TYPE_TEXT=0;
    final static int RW_TYPE_PASSWORD=1;
    final static int RW_TYPE_CHECKBOX=2;


    String name;
    String desc;
    boolean sameRow;
    boolean mandatory;
    String defaultVal;
    int type;

    RwEntry(String entryName, String description, boolean onSameRow, String defVal) {
        name=entryName;
        desc=description;
        sameRow=onSameRow;
        mandatory=true;
        defaultVal=defVal;
        type = RW_TYPE_TEXT;
    }

    RwEntry(String entryName, String description, boolean onSameRow, String defVal, boolean isMandatory) {
        name = entryName;
        desc=description;
        sameRow=onSameRow;
        mandatory=isMandatory;
        defaultVal =defVal;
        type = RW_TYPE_TEXT;
    }

     RwEntry(String entryName, String description, boolean onSameRow) {
        name = entryName;
        desc=description;
        sameRow=onSameRow;
        mandatory=true;
        defaultVal= null;
        type = RW_TYPE_TEXT;
     }

     RwEntry(String entryName, String description, boolean onSameRow, int entryType) {
        name = entryName;
        desc=description;
        sameRow=onSameRow;
        mandatory = false;
        defaultVal = null;
        type = entryType;
    }

     RwEntry(String entryName, String description, boolean onSameRow, boolean isMandatory) {
        name = entryName;
        desc=description;
        sameRow=onSameRow;
        mandatory=isMandatory;
        defaultVal= null;
        type = RW_TYPE_TEXT;
     }

    /**
     * Falls back to the name when no description was given, so callers get a label even for
     * entries built without one.
     */
    String getDesc() {
       if(desc==null) return(name);
       return(desc);
    }
}
