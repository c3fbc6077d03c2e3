/*
 * Stand-in for the com.sjl.dsl4xml library, which is served nowhere reachable. Written from the
 * calls the app makes (AutomatonParser); it is not that library's code.
 */
package com.sjl.dsl4xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Maps a document's elements onto objects. The root element and each element given a class
 * become a new instance of that class (public no-argument constructor), handed to the parent
 * object through its public one-argument method named "set" or "add" plus the element name, in
 * any letter case; when the parent has no such method and is a Collection, it is added to it.
 * The text of an element given no class goes the same way to the parent's setter, converted to
 * the type the setter takes: String as it stands, Boolean, Integer or Long (primitive or not)
 * from the trimmed text. withPCDataMappedTo hands an object element's own text to the named
 * setter of that object. Elements not mapped are skipped with all they hold; attributes are
 * ignored.
 */
public class SAXDocumentReader<T> implements DocumentReader<T> {

	private final Tag root;

	private SAXDocumentReader(Tag root) {
		this.root = root;
	}

	public static <T> SAXDocumentReader<T> mappingOf(String rootTag, Class<T> type) {
		return new SAXDocumentReader<T>(new Tag(rootTag, type));
	}

	public static Tag tag(String name) {
		return new Tag(name, null);
	}

	public static Tag tag(String name, Class<?> type) {
		return new Tag(name, type);
	}

	public SAXDocumentReader<T> to(Tag... children) {
		root.to(children);
		return this;
	}

	@SuppressWarnings("unchecked")
	public T read(Reader reader) {
		Handler handler = new Handler();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), handler);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return (T) handler.result;
	}

	/**
	 * One element of the mapping and the elements mapped inside it.
	 */
	public static class Tag {

		private final String name;
		private final Class<?> type;
		private final Map<String, Tag> children = new HashMap<String, Tag>();
		private String pcDataField;

		private Tag(String name, Class<?> type) {
			this.name = name;
			this.type = type;
		}

		public Tag to(Tag... tags) {
			for (Tag tag : tags) {
				children.put(tag.name, tag);
			}
			return this;
		}

		public Tag with(Tag... tags) {
			return to(tags);
		}

		public Tag withPCDataMappedTo(String field) {
			pcDataField = field;
			return this;
		}
	}

	private static class Frame {

		private final Tag tag;
		private final Object object;
		private final StringBuilder text = new StringBuilder();

		private Frame(Tag tag, Object object) {
			this.tag = tag;
			this.object = object;
		}
	}

	private class Handler extends DefaultHandler {

		private final LinkedList<Frame> stack = new LinkedList<Frame>();
		private Object result;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			String name = qName != null && qName.length() > 0 ? qName : localName;
			Tag tag;
			if (stack.isEmpty()) {
				if (!root.name.equals(name)) {
					throw new SAXException("Root element is " + name + ", not " + root.name);
				}
				tag = root;
			} else {
				Tag parent = stack.peek().tag;
				tag = parent != null ? parent.children.get(name) : null;
			}
			Object object = null;
			if (tag != null && tag.type != null) {
				try {
					object = tag.type.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}
			stack.push(new Frame(tag, object));
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			stack.peek().text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			Frame frame = stack.pop();
			if (frame.tag == null) {
				return;
			}
			if (stack.isEmpty()) {
				result = frame.object;
			} else if (frame.tag.type == null) {
				give(stack.peek().object, frame.tag.name, frame.text.toString());
			} else {
				if (frame.tag.pcDataField != null) {
					give(frame.object, frame.tag.pcDataField, frame.text.toString());
				}
				give(stack.peek().object, frame.tag.name, frame.object);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void give(Object parent, String name, Object value) throws SAXException {
		for (Method method : parent.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (types.length == 1 && (method.getName().equalsIgnoreCase("set" + name) || method.getName().equalsIgnoreCase("add" + name))) {
				Object argument = value instanceof String ? convert((String) value, types[0]) : types[0].isInstance(value) ? value : null;
				if (argument != null) {
					try {
						method.invoke(parent, argument);
					} catch (Exception e) {
						throw new SAXException(e);
					}
					return;
				}
			}
		}
		if (parent instanceof Collection && !(value instanceof String)) {
			((Collection<Object>) parent).add(value);
			return;
		}
		throw new SAXException("No setter or adder for " + name + " in " + parent.getClass().getName());
	}

	private static Object convert(String text, Class<?> type) {
		if (type == String.class) {
			return text;
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text.trim());
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text.trim());
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(text.trim());
		}
		return null;
	}
}
