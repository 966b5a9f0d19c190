/*
 * Login box built from a UiBinder template. The forgot-password and resend-activation links are
 * configured once from the host properties at construction. The registration button depends on the
 * current entity and on the server's mayRegister answer. That check runs when the widget loads and
 * again on each CurrentEntityChangedEvent; the listener is registered in onLoad and removed
 * through the same helper in onUnload.
 */
package de.braretix.onx.person.presentation.client.ui;

import com.ellebex.toro.client.event.EventListener;
import com.ellebex.toro.util.client.HostPropertiesMediator;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiTemplate;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.ui.JCButton;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.container.presentation.client.CurrentEntityChangedEvent;
import de.braretix.onx.container.presentation.client.EntityMediator;
import de.braretix.onx.container.shared.model.EntityId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class LoginWidget extends Composite
{
    @UiTemplate("templates/LoginWidget.ui.xml")
	interface LoginWidgetUIBinder extends UiBinder<Widget, LoginWidget>
	{
	}

	private static final LoginWidgetUIBinder UI_BINDER = GWT.create(LoginWidgetUIBinder.class);

    @UiField
    Anchor _resendActivationLink;
    @UiField
    FlowPanel _resendActivationDiv;
    @UiField
    JCButton _registrationButton;
    @UiField
    Anchor _forgotPassword;
    @UiField
    FlowPanel _forgotPasswordDiv;
    /**
     * Keeps track of the listeners this widget registers so onUnload can remove them from the
     * manager.
     */
    private final EventManager.EventManagerHelper _eventManagerHelper;

    public LoginWidget( @Nonnull final EventManager eventManager )
    {
        _eventManagerHelper = new EventManager.EventManagerHelper( eventManager );

        // Must precede every use of the @UiField fields, because createAndBindUi assigns them.
        initWidget( UI_BINDER.createAndBindUi( this ) );

        final HostPropertiesBean hostProperties = HostPropertiesMediator.getHostPropertiesBean();
        final boolean passwordResetEnabled = hostProperties.isPasswordResetEnabled();
        // The link gets an href only when the feature is on; otherwise its whole container is
        // hidden.
        if (passwordResetEnabled) {
            _forgotPassword.setHref("/toro/requestNewPassword");
        }
        _forgotPasswordDiv.setVisible( passwordResetEnabled );
        final boolean activationViaOptInEnabled = hostProperties.isActivationViaOptInEnabled();
        if (activationViaOptInEnabled) {
            _resendActivationLink.setHref("/toro/requestActivation");
        }
        _resendActivationDiv.setVisible( activationViaOptInEnabled );
    }

	@Override
	protected void onLoad()
	{
		super.onLoad();
		_eventManagerHelper.registerListener( CurrentEntityChangedEvent.class, new EventListener<CurrentEntityChangedEvent>()
		{
			@Override
			public void handleEvent( final CurrentEntityChangedEvent event )
			{
				updateRegistrationButton();
			}
		} );
		// Sets the button immediately, because the listener only reacts to later entity changes.
		updateRegistrationButton();
	}

	@Override
	protected void onUnload()
	{
	    super.onUnload();
		_eventManagerHelper.onUnloadRemoveHandlersFromManager();
	}

    /**
     * A null id both hides the button and clears its href, so a hidden button never keeps a stale
     * registration target.
     */
    private void setRegistrationButtonVisible(@Nullable EntityId currentEntityId)
    {
        final boolean visible = currentEntityId!=null;
        _registrationButton.setVisible( visible );
        if ( visible && currentEntityId!=null )
		{
            // For an entity whose getId() is 42, the target is "/toro/register/42".
            _registrationButton.setHref( "/toro/register/" + currentEntityId.getId() );
		}
		else
		{
            _registrationButton.setEmptyHref();
		}
	}

    private void updateRegistrationButton()
	{
		final EntityId currentEntityId = EntityMediator.getInstance().getCurrentEntityId();
		// Without a current entity the server is not asked and the button is hidden.
		if ( currentEntityId != null )
		{
			EntityMediator.getInstance().mayRegister( currentEntityId, new AsyncCallback<Boolean>()
			{
				@Override
				public void onFailure( final Throwable caught )
				{
					// A failed permission check hides the button rather than leaving its previous
					// state.
					LoginWidget.this.setRegistrationButtonVisible(null);
				}

				@Override
				public void onSuccess( final Boolean mayRegister )
				{
					// Boolean.TRUE.equals treats a null answer like false, so only an explicit
					// true shows the button.
					LoginWidget.this.setRegistrationButtonVisible( Boolean.TRUE.equals( mayRegister ) ? currentEntityId : null );
				}
			} );
		}
		else
		{
		    this.setRegistrationButtonVisible(null);
		}
	}
}
