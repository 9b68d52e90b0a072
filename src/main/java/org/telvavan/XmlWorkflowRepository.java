package org.telvavan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads at construction: the schema-validating parse builds the tasks as it goes. "##noname##"
 * stands for no file.
 */
public class XmlWorkflowRepository implements WorkflowRepository {
	
	WorkflowInterface workflow;
	
	Map<String, String > conditionMap = new HashMap<String, String>();
	
	File file = null;

	String fileName;
	
	String errorOutput = "";
	
	boolean errorFlag = false;
	
	/**
	 * The task observable of the workflow on screen, given back to it when this file is refused.
	 */
	TaskImpl.TaskObservable shownObservable = TaskImpl.getObservable();
	
	private static final String WORKFLOW_START_TAG = "<Workflow>";
	private static final String COMMAND_START_TAG = "<command>";
	private static final String COMMAND_END_TAG = "</command>";
	private static final String TASK_END_TAG = "</Task>";
	private static final String WORKFLOW_END_TAG = "</Workflow>";
	
	/**
	 * "##noname##" leaves file null, so nothing is parsed and the empty Workflow is kept.
	 */
	public XmlWorkflowRepository(String fileName) {
		if (!fileName.equals("##noname##")) {
			file = new File(fileName);
			try {
				this.fileName =  file.getCanonicalPath();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} 
		// The new workflow subscribes to an observable of its own, so the one on screen stays
		// subscribed until this file is accepted.
		TaskImpl.setObservable(new TaskImpl.TaskObservable());
		workflow = new Workflow();
		fromXml();
	}
	
	public String getFilename() {
		if (file != null) {
			String name = file.getName();
			// Drops the last four characters, expecting a four-character extension such as ".xml";
			// "flow.xml" gives "flow".
			return name.substring(0, name.length() - 4);
		} else {
			return "##noname##";
		}
	}

	public String getFullFilePath() {
		if (file != null) {
			return fileName.substring(0, fileName.length() - 4);
		} else {
			return "##noname##";
		}
	}
	
	public void setWorkflow(WorkflowInterface workflow) {
	}
	
	public void setConditionMap(Map<String, String> conditionMap) {
		this.conditionMap = conditionMap;
	}
	
	// The xml representation of task <Task name="" parents="" delay=""> command</Task>
	public void write(WorkflowInterface workflow) {
		// Zero numbers and an empty parent list are left out, but conditions is always written.
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter (fileName)));
			out.println(WORKFLOW_START_TAG);
			if (workflow.taskCount()>0) {
				List<String> taskNames= workflow.getTaskNames();
				for(String taskName:taskNames) {
					TaskProperty taskProperty = workflow.getTaskProperties(taskName);
					out.print("<Task name=\"" + taskProperty.name);
					if (!taskProperty.parents.equals("")) {
						out.print("\" parents=\"" + taskProperty.parents);
					}
					// The delay, maxRetries and timeToRetry properties must be numeric strings, or
					// parseInt throws NumberFormatException.
					if (Integer.parseInt(taskProperty.delay) != 0)
						out.print("\" delay=\"" + taskProperty.delay);
					if (Integer.parseInt(taskProperty.getMaxRetries()) != 0)
						out.print("\" maxRetries=\"" + taskProperty.getMaxRetries());
					if (Integer.parseInt(taskProperty.getTimeToRetry()) != 0)
						out.print("\" timeToRetry=\"" + taskProperty.getTimeToRetry());
					// One condition is written per parent, in the same order, looked up under
					// parent name plus task name. A missing entry prints as "null".
					String[] parentList = taskProperty.getParents().split(",");
					String conditionsToPrint = "";
					for (int i = 0; i < parentList.length; i++) {
						conditionsToPrint += conditionMap.get(parentList[i]+taskProperty.name);
						if ((i+1) < parentList.length)
							conditionsToPrint += ",";
					}
					out.print("\" conditions=\"" + conditionsToPrint);
					out.println("\">");
					out.print(COMMAND_START_TAG);
					out.print(taskProperty.command.replace("&", "&amp;").replace("<", "&lt;"));
					out.println(COMMAND_END_TAG);
					out.println(TASK_END_TAG);
				}
			}
			out.println(WORKFLOW_END_TAG);
			out.flush();
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The parse itself adds the tasks to workflow. Relationships are rebuilt only after every task
	 * is loaded, since a parent may appear later in the file. On error, including a parent that is
	 * not in the file, workflow becomes null and getWorkflow returns null.
	 */
	protected void fromXml() {
		if(file!=null)
		{
		// The schema path is relative to the working directory.
		validateXML(fileName,"conf"+File.separator+"workflow.xsd");
		// A parent that names no task in the file refuses it as well.
		if (!isError()) {
			errorOutput = workflow.validateWorkflow();
			errorFlag = !errorOutput.equals("");
		}
		OptionPaneImpl optionPane = new OptionPaneImpl();
		if (isError()) {
			TaskImpl.setObservable(shownObservable);
			optionPane.showMessage(getErrorStream());
			workflow = null;
		} else {

			workflow.rebuildRelationships();
		}
		}
	}

	public WorkflowInterface getWorkflow() {
		return workflow;
	}
	
	public Map<String, String> getConditionMap() {
		return conditionMap;
	}

	/**
	 * Only repoints the file; nothing is reloaded.
	 */
	public void changeRepository(String filename) {
		file = new File(filename);
		try {
			fileName =  file.getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
    private void validateXML(String xmlDocumentUrl,String schemaUrl)
    {
    
    SAXParser parser = new SAXParser();
     System.out.println(schemaUrl);
    
    
    try
    {
    File f=new File(schemaUrl);
    parser.setFeature("http://xml.org/sax/features/validation", true);
    parser.setFeature("http://apache.org/xml/features/validation/schema",true);
    parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
    // Do not resolve external entities from the workflow document
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Validates against the local schema file, whatever the document names.
    parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
    		f.getCanonicalPath());
   
    WorkflowHandler handler = new WorkflowHandler ();
    parser.setErrorHandler(handler);
    parser.setContentHandler (handler);
    
    
    parser.parse(xmlDocumentUrl);
  
    // The handler keeps only the most recent parse exception, so only that one is reported.
    if (handler.validationError)
    {
          errorOutput = errorOutput + "XML Document has Error: "+ " Line Number:" + handler.saxParseException.getLineNumber() +" "+handler.saxParseException.getMessage();
          errorFlag=true;
    }
    }
    catch (IOException ioe) {errorOutput = errorOutput + ioe.getMessage();errorFlag=true;}
    catch (org.xml.sax.SAXException e) { errorOutput = errorOutput + e.getMessage();errorFlag=true;}
   }
    
	/**
	 * Collects one Task element's attributes and command, then adds the task at its end tag. All
	 * of them except the name are reset between tasks.
	 */
	class WorkflowHandler extends DefaultHandler {
		
		public boolean validationError = false;
		public SAXParseException saxParseException = null;
		TaskImpl task;
		String name = "";
		String command = "";
		int delay = 0;
		int maxRetries = 0;
		List<String> parents = new ArrayList<String>();
		List<String> conditions = new ArrayList<String>();
		int timeToRetry = 0;
		String currentElement; 
		
		public void startElement(String uri,
                String localName,
                String qName,
                Attributes attributes)
		{
			currentElement = localName;
			// Once the file has failed validation it is refused, so its attributes are not read: a
			// delay of "5s" would not parse.
			if(localName.equals("Task") && !validationError)
			{
				if ( attributes!=null)
				{

					for (int i = 0; i < attributes.getLength(); i++) {
						if (attributes.getLocalName(i).equals("name"))
							name = attributes.getValue(i);
						else if (attributes.getLocalName(i).equals("delay"))
							delay = Integer.parseInt(attributes.getValue(i));
						else if (attributes.getLocalName(i).equals("maxRetries"))
							maxRetries = Integer.parseInt(attributes.getValue(i));
						else if (attributes.getLocalName(i).equals("timeToRetry"))
							timeToRetry = Integer.parseInt(attributes.getValue(i));
						else if (attributes.getLocalName(i).equals("parents")) {
							String[] stringParent = attributes.getValue(i).split(",");
							for (String aStringParent : stringParent) {
								parents.add(aStringParent);
							}
						} else if (attributes.getLocalName(i).equals("conditions")) {
							String[] stringConditions = attributes.getValue(i).split(",");
							for (String aStringCondition : stringConditions) {
								System.out.println("condition is" +aStringCondition);
								conditions.add(aStringCondition);
							
							}
						}
					}
				}
			}
		}
		
		public void characters(char[] ch, int start, int length){
		// The parser may hand the command over in several chunks, split at entities, so each is
		// appended. currentElement is cleared at every end tag, so the newline after </command>
		// and the text between tasks are kept out of the command; a lone "\n" is skipped as well.
		if(currentElement.equals("command")){
			if(!(new String(ch,start,length).equals("\n")))
				command+=new String(ch,start,length);
		}
		}
		
		public void endElement (String uri,
                                String localName,
                                String qName)
		{
			currentElement = "";
			if(localName.equals("Task"))
			{
				// Conditions pair with parents by index: parents "a,b" with conditions "ok,fail"
				// on task "c" map "ac"→"ok" and "bc"→"fail". A parent with no condition left,
				// as when the attribute is left out, gets "-", no label.
				for (int i=0; i <parents.size();i++)
				{
				String condition = i < conditions.size() ? conditions.get(i) : "-";
				System.out.println("to put"+condition);
				conditionMap.put(parents.get(i)+name, condition);
				}
				
				task = new TaskImpl(name, command, delay, maxRetries,parents, timeToRetry);
				workflow.addTask(name, task);
				
				command = "";
				delay = 0;
				maxRetries = 0;
				timeToRetry = 0;
				// Fresh lists, not clear(), so the list just passed to the TaskImpl is left
				// untouched.
				parents = new ArrayList<String>();
				conditions = new ArrayList<String>();
			}
		}
		
public void warning (SAXParseException exception)
{
}

/**
 * Errors do not stop the parse here; the flag is checked once parsing ends.
 */
public void error (SAXParseException exception)
  throws SAXException
{
 validationError = true;
 saxParseException = exception;
}

public void fatalError (SAXParseException exception)
   throws SAXException
{
 validationError = true;
 saxParseException = exception;
}
}

	public String getErrorStream() {
		return errorOutput;
	}
	
	public boolean isError() {
		return errorFlag;
	}
}
