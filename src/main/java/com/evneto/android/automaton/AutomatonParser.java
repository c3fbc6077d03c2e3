/*
 * Turns an XML description of one or more automatons into a map of Automaton objects keyed by
 * type, working on a background AsyncTask so the caller's thread is not blocked. A single parse
 * also stores document-wide settings in the application object: the raw XML, minimum version and
 * market URL, the dump, log and callback endpoints, the suspicious flag, the resource lists and
 * the debug parameters. The automatonReader mapping reads the whole document, and formReader reads
 * the separate Form document that each form action carries as text. Subclasses get the finished
 * map through onSuccess, or an AutomatonParserException through onFailure when parsing throws.
 */
package com.evneto.android.automaton;

import static com.sjl.dsl4xml.SAXDocumentReader.mappingOf;
import static com.sjl.dsl4xml.SAXDocumentReader.tag;

import android.content.Context;
import android.os.AsyncTask;

import com.evneto.android.automaton.dto.ActionDTO;
import com.evneto.android.automaton.dto.AlertErrorActionDTO;
import com.evneto.android.automaton.dto.AppVersionDTO;
import com.evneto.android.automaton.dto.AppVersionsDTO;
import com.evneto.android.automaton.dto.AutomatonDTO;
import com.evneto.android.automaton.dto.AutomatonsDTO;
import com.evneto.android.automaton.dto.BlockedResourceDTO;
import com.evneto.android.automaton.dto.BlockedResourcesDTO;
import com.evneto.android.automaton.dto.CoordinatesFieldDTO;
import com.evneto.android.automaton.dto.DataDTO;
import com.evneto.android.automaton.dto.EndpointsDTO;
import com.evneto.android.automaton.dto.FieldsDTO;
import com.evneto.android.automaton.dto.FormActionDTO;
import com.evneto.android.automaton.dto.FormDTO;
import com.evneto.android.automaton.dto.FormDataDTO;
import com.evneto.android.automaton.dto.JsActionDTO;
import com.evneto.android.automaton.dto.MandatoryResourceDTO;
import com.evneto.android.automaton.dto.MandatoryResourcesDTO;
import com.evneto.android.automaton.dto.MapSelectFieldDTO;
import com.evneto.android.automaton.dto.MessagesDTO;
import com.evneto.android.automaton.dto.OptionalResourceDTO;
import com.evneto.android.automaton.dto.OptionalResourcesDTO;
import com.evneto.android.automaton.dto.ParameterDTO;
import com.evneto.android.automaton.dto.ParametersDTO;
import com.evneto.android.automaton.dto.RutFieldDTO;
import com.evneto.android.automaton.dto.SelectFieldDTO;
import com.evneto.android.automaton.dto.TestDTO;
import com.evneto.android.automaton.dto.TestsDTO;
import com.evneto.android.automaton.dto.TextFieldDTO;
import com.evneto.android.automaton.dto.TransactionDataDTO;
import com.evneto.android.automaton.dto.URLActionDTO;
import com.evneto.android.response.UpdatePosResponse;
import com.evneto.android.widgets.LogWrapper;
import com.sjl.dsl4xml.DocumentReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Automaton parser of XML that describes an automation
 */
public abstract class AutomatonParser extends
		EvnetoContextWrapper {

	/**
	 * Log tag used for the start and finish messages of each parse.
	 */
	private static final String TAG = "AutomatonParser";

	/** Reader for automatons */
	private DocumentReader<AutomatonsDTO> automatonReader = mappingOf(
			"Automatons", AutomatonsDTO.class).to(
			tag("Automaton", AutomatonDTO.class).to(
					tag("Action", ActionDTO.class).with(tag("Name"),
							tag("Label"), tag("TestImmediatly"),
							tag("NotifyPreTransaction"),
							tag("URLAction", URLActionDTO.class).with(
									tag("Address")),
							tag("JsAction", JsActionDTO.class).with(
									tag("Code")),
							tag("FormAction", FormActionDTO.class).with(
									tag("Form"), tag("UseFormValuesCode"), 
									tag("RememberValues")),
							tag("AlertErrorAction", AlertErrorActionDTO.class)
									.with(tag("Title"), tag("Message")),
							tag("Tests", TestsDTO.class)
									.to(
											tag("Test", TestDTO.class)
													.with(tag("UUID"),
															tag("Code"),
															tag("NextState"),
															tag("Delayed"), 
															tag("Label"),
															tag("Error"),
															tag("Warning"),
															tag("Message")))),
					tag("Id"), tag("Type"), tag("BankName"), tag("BankId"),
					tag("UserAgent"),
					tag("TransactionData", TransactionDataDTO.class).with(
							tag("Destination"), tag("Amount")),
					tag("Params", ParametersDTO.class).to(
							tag("Param", ParameterDTO.class).with(tag("Key"),
									tag("Value"))),
					tag("GlobalTests", TestsDTO.class).to(
							tag("GlobalTest", TestDTO.class).with(tag("UUID"),
									tag("Code"), tag("NextState"),
									tag("Delayed"), tag("Label"), tag("Error"),
									tag("Warning"), tag("Message")))),
			tag("AppVersions", AppVersionsDTO.class)
					.to(tag("Android", AppVersionDTO.class).with(
							tag("Version"), tag("Url"))),
			tag("Endpoints",
					EndpointsDTO.class).to(
					tag("NotifyOkPayment"),
					tag("NotifyPrePayment"),
					tag("NotifyErrorPayment"),
					tag("ErrorDumpUpload"),
					tag("OkDumpUpload"),
					tag("MobileCallback"),
					tag("Appendix"),
					tag("LogPaymentEvent")),
			tag("BlockedResources", BlockedResourcesDTO.class).to(
					tag("BlockedResource", BlockedResourceDTO.class)
							.withPCDataMappedTo("value")),
			tag("OptionalResources", OptionalResourcesDTO.class).to(
					tag("OptionalResource", OptionalResourceDTO.class)
							.withPCDataMappedTo("value")),
			tag("MandatoryResources", MandatoryResourcesDTO.class).to(
					tag("MandatoryResource", MandatoryResourceDTO.class)
							.withPCDataMappedTo("value")),
			tag("DebugParams", ParametersDTO.class).to(
					tag("Param", ParameterDTO.class).with(tag("Key"),
							tag("Value"))), tag("Suspicious"));

	/** Reader for forms inside automatons */
	private DocumentReader<FormDTO> formReader = mappingOf("Form", FormDTO.class).to(tag(
			"Messages", MessagesDTO.class).to(tag("Title"), tag("Info"),
			tag("InfoData", FormDataDTO.class).to(
					tag("Data",
							DataDTO.class).with(tag("Code"),
							tag("Selector"), tag("Frame")))),
			tag("Fields", FieldsDTO.class).to(
					tag("Rut", RutFieldDTO.class).with(tag("Id"), tag("Label"), tag("Focused")),
					tag("Text", TextFieldDTO.class).with(tag("Id"),
							tag("Label"), tag("Secure"), tag("Number"), tag("Focused")),
					tag("Coordinates", CoordinatesFieldDTO.class).with(
							tag("Id"), tag("Secure"), tag("Focused"), tag("FormData",
									FormDataDTO.class).to(
									tag("Data", DataDTO.class).with(tag("Code"),
											tag("Selector"), tag("Frame")))),
					tag("Select", SelectFieldDTO.class).with(tag("Id"),
							tag("Label"), tag("FormData", FormDataDTO.class).to(
									tag("Data", DataDTO.class).with(tag("Code"),
											tag("Selector"), tag("Frame")))), tag("MapSelect", MapSelectFieldDTO.class)
					.with(tag("Id"), tag("Label"), tag("FormData", FormDataDTO.class).to(
							tag("Data", DataDTO.class).with(tag("Code"),
									tag("Selector"), tag("Frame"))))

					));

	/**
	 * The context is handed to the wrapper, which supplies getBaseContext and getEvnetoApplication
	 * used throughout the parse.
	 */
	public AutomatonParser(Context base) {
		super(base);
	}

	/**
	 * Only xml, client and objectId go through execute(). Every other argument is captured as a
	 * final local by the anonymous task. Each call starts a new task. As AsyncTask requires,
	 * onSuccess or onFailure then runs on the main thread.
	 */
	public final void parseAutomaton(String xml, final WebClient client,
			final String objectId, final Class backActivity, final UpdatePosResponse appendixInfo, final boolean paymentStartedInApp, final String returnUrl, final String cancelUrl) {
		new AsyncTask<Object, Void, Map<String, Automaton>>() {

			// Holds the exception caught in doInBackground so that onCancelled can wrap it. It
			// stays null if the task is cancelled without an error.
			private Throwable throwable;

			@Override
			protected Map<String, Automaton> doInBackground(Object... values) {
				try {
					// Any exception from a missing element, a null getter or malformed XML ends up
					// here rather than escaping the worker thread.
					return parse(values);
				} catch (Exception e) {
					throwable = e;
				}
				// Cancelling after a failure makes AsyncTask call onCancelled instead of
				// onPostExecute. That is how a failure reaches onFailure, and the null return is
				// never delivered.
				cancel(true);
				return null;
			}

			// Arguments are read by position: index 0 is the XML and index 2 is the object id. The
			// client at index 1 is used through the captured final instead.
			private Map<String, Automaton> parse(Object... values) {
				LogWrapper.i(TAG, "Starting parser");
				String xml = (String) values[0];
				// The source is stored before reading, so it is kept even when the document then
				// fails to parse.
				getEvnetoApplication().setAutomatonsSource(xml);
				String objectId = (String) values[2];
				Map<String, Automaton> automatons = new HashMap<String, Automaton>();
				
				AutomatonsDTO automatonDTOs = automatonReader.read(new StringReader(
						xml));
				// Only the first AppVersions entry is used. With no Android entry, get(0) throws,
				// and the parse fails through onFailure.
				getEvnetoApplication().setMinimunVersion(automatonDTOs.getAppVersions().get(0).getVersion());
				getEvnetoApplication().setMarketUrl(automatonDTOs.getAppVersions().get(0).getUrl());
				
				for (AutomatonDTO automatonDTO : automatonDTOs) {
					Automaton automaton = new Automaton(getBaseContext());
					automaton.setBackActivity(backActivity);
					automaton.setReturnUrl(returnUrl);
					automaton.setCancelUrl(cancelUrl);
					automaton.setId(automatonDTO.getId());
					automaton.setType(automatonDTO.getType());
					automaton.setBankName(automatonDTO.getBankName());
					automaton.setBankId(automatonDTO.getBankId());
					automaton.setUserAgent(automatonDTO.getUserAgent());
					automaton.setObjectId(objectId);
					automaton.setWebClient(client);
					automaton.setAppendixInfo(appendixInfo);
					// The appendix endpoint is document-level, so every automaton gets the same
					// value.
					automaton.setAppendix(automatonDTOs.getEndpoints().getAppendix());
					automaton.setPaymentStartedInApp(paymentStartedInApp);

					// TransactionData is optional. Without it, destination and amount are simply
					// not set.
					if (automatonDTO.getTransactionData() != null) {
						automaton.setDestination(automatonDTO
								.getTransactionData().getDestination());
						automaton.setAmount(automatonDTO.getTransactionData()
								.getAmount());
					}
					// Every automaton gets a Parameters object, which stays empty when there is no
					// Params element.
					Parameters parameters = new Parameters();
					if (automatonDTO.getParams() != null) {
						for (ParameterDTO parameterDTO : automatonDTO
								.getParams()) {
							parameters.put(parameterDTO.getKey(),
									parameterDTO.getValue());
						}
					}
					automaton.setParameters(parameters);
					
					Map<String, Action> actions = new HashMap<String, Action>(
							automatonDTO.getActions().size());
					for (ActionDTO actionDTO : automatonDTO.getActions()) {
						Action action = null;
						// The first non-null kind wins, checked in this order: URL, JavaScript,
						// form, alert-error. An Action element with none of them leaves action
						// null, and nothing is added to the map for it.
						if (actionDTO.getURLAction() != null) {
							action = new URLAction(getBaseContext());
							((URLAction) action).setAddress(actionDTO.getURLAction().getAddress().trim());
						} else if (actionDTO.getJsAction() != null) {
							action = new JavaScriptAction(
									getBaseContext());
							((JavaScriptAction) action).setCode(actionDTO.getJsAction().getCode().trim());
						} else if (actionDTO.getFormAction() != null) {
							action = new FormAction(getBaseContext());
							// The Form element's text is a separate XML document parsed with
							// formReader. A malformed form fails the whole automaton parse.
							FormDTO formDTO = formReader.read(new StringReader(
									actionDTO.getFormAction().getForm()));
							((FormAction) action).setForm(formDTO);
							((FormAction) action).setUseFormValuesCode(actionDTO.getFormAction().getUseFormValuesCode());
							((FormAction) action).setRememberValues(actionDTO.getFormAction().getRememberValues());
						} else if (actionDTO.getAlertErrorAction() != null) {
							action = new ErrorAction(
									getBaseContext());
							((ErrorAction) action).setTitle(actionDTO.getAlertErrorAction().getTitle());
							((ErrorAction) action).setMessage(actionDTO.getAlertErrorAction().getMessage());
						}
						if (action != null) {
							action.setName(actionDTO.getName());
							action.setLabel(actionDTO.getLabel());
							action.setTestImmediatly(actionDTO.getTestImmediatly());
							action.setNotifyPreTransaction(actionDTO.getNotifyPreTransaction());
							// The map is keyed by action name, so a later action with the same
							// name replaces an earlier one.
							actions.put(action.getName(), action);
						}
						// Tests are gathered in document order.
						List<Test> tests = new ArrayList<Test>();
						if(actionDTO.getTests() != null){
							for(TestDTO testDTO : actionDTO.getTests()){
								Test test = new Test();
								test.setUUID(testDTO.getUUID());
								test.setCode(testDTO.getCode());
								// The test's NextState value is stored as its next action.
								test.setNextAction(testDTO.getNextState());
								// Delayed may be missing. A null Delayed counts as false, so only
								// an explicit true gives true.
								test.setDelayed(testDTO.getDelayed() != null && testDTO.getDelayed() ? true : false);
								test.setLabel(testDTO.getLabel());
								test.setError(testDTO.getError());
								test.setWarning(testDTO.getWarning());
								test.setMessage(testDTO.getMessage());
								tests.add(test);
							}
						}
						// The tests, the back-reference to the owning automaton and the shared web
						// client are attached here. This put stores the same object under the same
						// name again.
						if (action != null) {
							action.setTests(tests);
							action.setAutomaton(automaton);
							action.setWebClient(client);
							actions.put(action.getName(), action);
						}
					}
					automaton.setActions(actions);
					// Global tests are built exactly like action tests, but from GlobalTest
					// elements, and belong to the whole automaton.
					List<Test> globalTests = new ArrayList<Test>();
					if(automatonDTO.getGlobalTests() != null){
						for(TestDTO testDTO : automatonDTO.getGlobalTests()){
							Test test = new Test();
							test.setUUID(testDTO.getUUID());
							test.setCode(testDTO.getCode());
							test.setNextAction(testDTO.getNextState());
							test.setDelayed(testDTO.getDelayed() != null && testDTO.getDelayed() ? true : false);
							test.setLabel(testDTO.getLabel());
							test.setError(testDTO.getError());
							test.setWarning(testDTO.getWarning());
							test.setMessage(testDTO.getMessage());
							globalTests.add(test);
						}
					}
					automaton.setGlobalTests(globalTests);
					// Automatons are keyed by type. Example: two automatons with Type "a" leave
					// only the second in the result.
					automatons.put(automaton.getType(), automaton);
				}
				// The endpoints are applied once, after every automaton is built, because they
				// belong to the document rather than to any one automaton.
				getEvnetoApplication().getRestClient().setErrorDumpUploadEndpoint(automatonDTOs.getEndpoints().getErrorDumpUpload());
				getEvnetoApplication().getRestClient().setOkDumpUploadEndpoint(automatonDTOs.getEndpoints().getOkDumpUpload());
				getEvnetoApplication().getRestClient().setLogPaymentEvent(automatonDTOs.getEndpoints().getLogPaymentEvent());
				getEvnetoApplication().setFinishCallback(automatonDTOs.getEndpoints().getMobileCallback());
				// Only the exact string "true" sets the flag. Example: a missing value or "TRUE"
				// gives false.
				getEvnetoApplication().setSuspicious("true".equals(automatonDTOs.getSuspicious()));
				getEvnetoApplication().setBlockedResources(automatonDTOs.getBlockedResources());
				getEvnetoApplication().setOptionalResources(automatonDTOs.getOptionalResources());
				getEvnetoApplication().setMandatoryResources(automatonDTOs.getMandatoryResources());
				// Debugging parameters
				Parameters debugParameters = new Parameters();
				// DebugParams is optional. Without it, an empty Parameters object is stored.
				if (automatonDTOs.getDebugParams() != null) {
					for (ParameterDTO parameterDTO : automatonDTOs.getDebugParams()) {
						debugParameters.put(parameterDTO.getKey(),
								parameterDTO.getValue());
					}
				}
				getEvnetoApplication().setDebugParameters(debugParameters);
				LogWrapper.i(TAG, "Finishing parser");
				// This map is delivered to onPostExecute and then to onSuccess.
				return automatons;
			}

			@Override
			protected void onPostExecute(Map<String, Automaton> result) {
				// Runs on the main thread only when doInBackground was not cancelled.
				onSuccess(result);
			}

			@Override
			protected void onCancelled() {
				// Wraps the stored exception when there is one. Otherwise it reports a bare
				// AutomatonParserException.
				onFailure(throwable != null ? new AutomatonParserException(throwable) : new AutomatonParserException());
			}

		}.execute(xml, client, objectId);
	}

	/**
	 * Receives the automatons keyed by type. The application-wide settings have already been
	 * stored by then.
	 */
	protected abstract void onSuccess(Map<String, Automaton> automatons);

	/**
	 * Receives an AutomatonParserException, whose cause is the original error when one was caught.
	 */
	protected abstract void onFailure(Throwable throwable);

}
