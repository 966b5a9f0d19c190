/*
 * Serves the history entry for a single workstream message by mounting the JavaScript post-details
 * app inside a widget. The history token carries one parameter, the message id. createWidget turns
 * it into props holding link builders for channels, the post and the feed, then hands the widget
 * and the page title to the callbacks. The static token method builds the history entry that leads
 * back here, and redirectLink sends the news app to its own post page instead.
 */
package de.braretix.onx.workstream.presentation.client.ui;

import com.ellebex.toro.account.presentation.ui.StartPageHandler;
import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.client.mediator.PageTitleCallback;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.gwt.i18n.dynamic.client.LocaleInfo;
import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.client.LinkUtil;
import de.braretix.onx.common.presentation.client.ui.JustNativeAppWidget;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.presentation.client.ui.WidgetPartOfEntityHistoryItemHandler;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.GlobalId;
import de.braretix.onx.news.business.LinkToChannel;
import de.braretix.onx.news.business.LinkToPost;
import de.braretix.onx.news.business.NewsComponentProps;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageId;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class WorkstreamMessageHandler extends WidgetPartOfEntityHistoryItemHandler
{

  public WorkstreamMessageHandler(final ClientFactory clientFactory)
  {
    super(clientFactory);
  }

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final HistoryItemHandler.WidgetCreatedCallback callback, final PageTitleCallback titleCallback)
  {
    createReactWidget(state, callback, titleCallback);
  }

  private void createReactWidget(final HistoryTokenState state, final HistoryItemHandler.WidgetCreatedCallback callback,
      final PageTitleCallback titleCallback)
  {
    WorkstreamMessageDetailsComponent detailsComponent = new WorkstreamMessageDetailsComponent();
    // Fails if the token has no parameters or the first one is not a Long, because extractId casts
    // params.get(0) directly.
    WorkstreamMessageId workstreamMessageId = extractId(state.getTokenIdAndParams().getParams());
    final NewsComponentProps componentsProps = createComponentProps(workstreamMessageId);
    JustNativeAppWidget appWidget = new JustNativeAppWidget(detailsComponent, componentsProps);
    appWidget.asWidget().addStyleName("workstream-stream-message-component");
    callback.onWidgetCreated(appWidget);
    titleCallback.setPageTitle(I18nMediator.WORKSTREAM.microblogPosting());
  }

  private NewsComponentProps createComponentProps(final WorkstreamMessageId workstreamMessageId)
  {
    // A channel id that EntityId.parse cannot read (it returns null) yields an empty link rather
    // than a token.
    LinkToChannel linkToChannel = (channelId) ->
    {
      final EntityId parsedChannelId = EntityId.parse(channelId);
      if (parsedChannelId != null) {
        return EntityOverviewHandler.token(parsedChannelId);
      }
      return ""; //$NON-NLS-1$
    };
    // The postId argument is ignored: every post link points at the message this widget shows.
    LinkToPost linkToPost = (postId) -> token(workstreamMessageId);
    @Nonnull
    final String linkToFeed = StartPageHandler.token();
    // Prefix made of this message's token plus a dot, e.g. a token "x" gives "x.", passed to the
    // props as the base name.
    @Nonnull
    final String baseName = token(workstreamMessageId) + ".";
    return NewsComponentProps.createWithPostId(workstreamMessageId.asString(),
        LocaleInfo.getCurrentLocaleName(),
        linkToChannel, linkToPost, linkToFeed, baseName
    );
  }

  @Nonnull
  private static WorkstreamMessageId extractId(final List<?> params)
  {
    return new WorkstreamMessageId((Long) params.get(0));
  }

  @Override
  public Object[] getDefaultParams()
  {
    return null;
  }

  @Override
  public String getParamTypes()
  {
    // Declares the single parameter that extractId reads as a Long.
    return "L"; //$NON-NLS-1$
  }

  @Nonnull
  public static String token(final WorkstreamMessageId id)
  {
    // Builds the history item for HistoryToken.WORKSTREAM_ITEM through the shared
    // ClientFactoryImpl instance, not the factory passed to the constructor.
    return ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.WORKSTREAM_ITEM, id);
  }

  @Override
  public void getItemIdOfWidget(@Nonnull final List<?> params, @Nonnull final AsyncCallback<GlobalId> callback)
  {
    callback.onSuccess(extractId(params));
  }

  @Override
  protected Optional<String> redirectLink(@Nonnull CoreApp app, @Nonnull GlobalId workstreamMessageId)
  {
    // Only the news app gets a redirect, to the post page for the same id string; every other app
    // gets an empty result.
    if (app == CoreApp.NEWS) {
      return Optional.of(LinkUtil.getLinkToNewsPost(workstreamMessageId.asString()));
    } else {
      return Optional.empty();
    }
  }

}
