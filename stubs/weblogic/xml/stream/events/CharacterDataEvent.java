// Stand-in for the XML event stream API's character data: own code written from its callers.
package weblogic.xml.stream.events;

import weblogic.xml.stream.XMLEvent;

public class CharacterDataEvent extends XMLEvent {
    private final String content;

    public CharacterDataEvent(String content) {
        super(CHARACTER_DATA, null);
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String toString() {
        return escape(content);
    }
}
